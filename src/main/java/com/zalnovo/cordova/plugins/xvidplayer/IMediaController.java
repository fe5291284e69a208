/*
 * Declares the controls a playback controller offers: binding to a player and anchor view, showing
 * or hiding, and enabling.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

  public void setMediaPlayer(MediaController.MediaPlayerControl player);

  public void setAnchorView(View view);

  public void show(int timeout);

  public void show();

  public void showOnce(View view);

  public void hide();

  public boolean isShowing();

  public void setEnabled(boolean enabled);

}
