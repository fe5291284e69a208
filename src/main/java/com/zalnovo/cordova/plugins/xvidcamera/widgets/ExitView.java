/*
 * A WordButton that shows EXIT from the moment it is constructed.
 */
package com.zalnovo.cordova.plugins.xvidcamera.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class ExitView extends WordButton {
  public ExitView(Context context, AttributeSet attrs) {
    super(context, attrs);
    show("EXIT", 0xFF616161);
  }
}
