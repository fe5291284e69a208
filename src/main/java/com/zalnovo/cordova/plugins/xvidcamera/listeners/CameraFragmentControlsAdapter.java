/*
 * Base class for the controls listener; CameraFragment locks the controls while recording and
 * allows recording and switching when a camera opens.
 */
package com.zalnovo.cordova.plugins.xvidcamera.listeners;

/** Told which controls may be used; does nothing unless overridden. */
public class CameraFragmentControlsAdapter {
  public void lockControls() {
  }

  public void unLockControls() {
  }

  public void allowCameraSwitching(boolean allow) {
  }

  public void allowRecord(boolean allow) {
  }

  public void setMediaActionSwitchVisible(boolean visible) {
  }
}
