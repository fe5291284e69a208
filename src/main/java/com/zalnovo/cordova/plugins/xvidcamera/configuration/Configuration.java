/*
 * An immutable pair of camera and media action, made by Builder; any field left unset is 0.
 * CameraFragment.newInstance reads camera: CAMERA_FACE_REAR picks the back camera, and any other
 * value picks the front camera.
 */
package com.zalnovo.cordova.plugins.xvidcamera.configuration;

/** How the camera screen starts: with which camera, and what a capture makes. */
public class Configuration {
  /** The rear (back) camera. */
  public static final int CAMERA_FACE_REAR = 7;
  /** A capture records a video. */
  public static final int MEDIA_ACTION_VIDEO = 100;

  public final int camera;
  public final int mediaAction;

  private Configuration(int camera, int mediaAction) {
    this.camera = camera;
    this.mediaAction = mediaAction;
  }

  public static class Builder {
    private int camera;
    private int mediaAction;

    public Builder setCamera(int camera) {
      this.camera = camera;
      return this;
    }

    public Builder setMediaAction(int mediaAction) {
      this.mediaAction = mediaAction;
      return this;
    }

    public Configuration build() {
      return new Configuration(camera, mediaAction);
    }
  }
}
