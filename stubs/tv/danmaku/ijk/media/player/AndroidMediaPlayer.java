/*
 * Stand-in for the ijkplayer native library's AndroidMediaPlayer (tv.danmaku.ijk.media.player),
 * which no registry here serves: hands every call on to android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Forwards each call to an android.media.MediaPlayer; a null listener is wrapped unchecked, so its
 * callback throws NullPointerException, unlike ijkplayer, which skips unset listeners.
 */
public class AndroidMediaPlayer implements IMediaPlayer {
  private final MediaPlayer mp = new MediaPlayer();

  public void setDataSource(String path) throws IOException {
    mp.setDataSource(path);
  }

  public void prepareAsync() {
    mp.prepareAsync();
  }

  public void start() {
    mp.start();
  }

  public void pause() {
    mp.pause();
  }

  public void stop() {
    mp.stop();
  }

  public void seekTo(long ms) {
    mp.seekTo((int) ms);
  }

  public boolean isPlaying() {
    return mp.isPlaying();
  }

  public long getCurrentPosition() {
    return mp.getCurrentPosition();
  }

  public long getDuration() {
    return mp.getDuration();
  }

  public void setSurface(Surface surface) {
    mp.setSurface(surface);
  }

  public void release() {
    mp.release();
  }

  public void setOnPreparedListener(OnPreparedListener listener) {
    mp.setOnPreparedListener(p -> listener.onPrepared(this));
  }

  public void setOnCompletionListener(OnCompletionListener listener) {
    mp.setOnCompletionListener(p -> listener.onCompletion(this));
  }

  public void setOnErrorListener(OnErrorListener listener) {
    mp.setOnErrorListener((p, what, extra) -> listener.onError(this, what, extra));
  }

  public void setOnInfoListener(OnInfoListener listener) {
    mp.setOnInfoListener((p, what, extra) -> listener.onInfo(this, what, extra));
  }
}
