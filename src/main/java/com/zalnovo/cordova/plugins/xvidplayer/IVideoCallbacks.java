/*
 * Declares a nested callback type for touches on the video.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

public interface IVideoCallbacks {

  public interface OnTouchListener {
    public void onTouch();
  }

}
