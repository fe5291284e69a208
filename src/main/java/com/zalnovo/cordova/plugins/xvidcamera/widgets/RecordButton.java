/*
 * A WordButton that shows REC when ready and STOP while recording; no word is set until one of
 * them is called.
 */
package com.zalnovo.cordova.plugins.xvidcamera.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class RecordButton extends WordButton {
  public RecordButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void displayVideoRecordStateReady() {
    show("REC", 0xFFD32F2F);
  }

  public void displayVideoRecordStateInProgress() {
    show("STOP", 0xFF424242);
  }
}
