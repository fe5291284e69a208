/*
 * Base class for state listeners; CameraFragment reports the open camera's facing on each open,
 * and the start and stop of each recording.
 */
package com.zalnovo.cordova.plugins.xvidcamera.listeners;

import java.io.File;

/** Told what the camera screen is doing; does nothing unless overridden. */
public class CameraFragmentStateAdapter {
  public void onCurrentCameraBack() {
  }

  public void onCurrentCameraFront() {
  }

  public void onCameraSetupForVideo() {
  }

  public void onRecordStateVideoReadyForRecord() {
  }

  public void onRecordStateVideoInProgress() {
  }

  public void onStartVideoRecord(File outputFile) {
  }

  public void onStopVideoRecord() {
  }
}
