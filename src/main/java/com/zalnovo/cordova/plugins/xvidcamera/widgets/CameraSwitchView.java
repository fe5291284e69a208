/*
 * A WordButton that shows BACK or FRONT, each in its own colour, as the caller reports the open
 * camera.
 */
package com.zalnovo.cordova.plugins.xvidcamera.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** Shows which camera is on; a tap switches to the other one. */
public class CameraSwitchView extends WordButton {
  public CameraSwitchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void displayBackCamera() {
    show("BACK", 0xFF2E7D32);
  }

  public void displayFrontCamera() {
    show("FRONT", 0xFF6A1B9A);
  }
}
