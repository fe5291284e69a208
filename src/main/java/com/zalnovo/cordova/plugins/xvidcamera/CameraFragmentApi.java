/*
 * The three actions the camera controls can ask for; CameraFragment carries them out while it is
 * resumed, and recording works as a start/stop toggle.
 */
package com.zalnovo.cordova.plugins.xvidcamera;

import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentResultAdapter;

/** What the plugin's controls ask of the camera screen. */
public interface CameraFragmentApi {
  /** Starts recording into folder/fileName.mp4, or stops the recording in progress. */
  void takePhotoOrCaptureVideo(CameraFragmentResultAdapter resultListener, String folder, String fileName);

  /** Lets the user choose the quality of the next recording. */
  void openSettingDialog();

  void switchCameraTypeFrontBack();
}
