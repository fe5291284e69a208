/*
 * A WordButton that shows QUALITY; its word and colour are set only when init is called.
 */
package com.zalnovo.cordova.plugins.xvidcamera.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** Opens the choice of the video quality. */
public class CameraSettingsView extends WordButton {
  public CameraSettingsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init() {
    show("QUALITY", 0xFF1565C0);
  }
}
