/*
 * Base class for text listeners; CameraFragment shows both texts while recording, updates them
 * each second and hides them when it stops.
 */
package com.zalnovo.cordova.plugins.xvidcamera.listeners;

/** Told the texts to show while recording; does nothing unless overridden. */
public class CameraFragmentVideoRecordTextAdapter {
  /** size in bytes, text in MB. */
  public void setRecordSizeText(long size, String text) {
  }

  public void setRecordSizeTextVisible(boolean visible) {
  }

  public void setRecordDurationText(String text) {
  }

  public void setRecordDurationTextVisible(boolean visible) {
  }
}
