/*
 * Base class for result listeners; CameraFragment calls onVideoRecorded with the finished file's
 * absolute path.
 */
package com.zalnovo.cordova.plugins.xvidcamera.listeners;

/** Told what a capture made; does nothing unless overridden. */
public class CameraFragmentResultAdapter {
  public void onVideoRecorded(String filePath) {
  }

  public void onPhotoTaken(byte[] bytes, String filePath) {
  }
}
