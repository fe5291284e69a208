/*
 * Stand-in for the ijkplayer native library's player interface (tv.danmaku.ijk.media.player),
 * which no registry here serves: only the members this project calls.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {
  void setDataSource(String path) throws IOException;

  void prepareAsync();

  void start();

  void pause();

  void stop();

  void seekTo(long ms);

  boolean isPlaying();

  long getCurrentPosition();

  long getDuration();

  void setSurface(Surface surface);

  void release();

  void setOnPreparedListener(OnPreparedListener listener);

  void setOnCompletionListener(OnCompletionListener listener);

  void setOnErrorListener(OnErrorListener listener);

  void setOnInfoListener(OnInfoListener listener);

  interface OnPreparedListener {
    void onPrepared(IMediaPlayer mp);
  }

  interface OnCompletionListener {
    void onCompletion(IMediaPlayer mp);
  }

  interface OnErrorListener {
    boolean onError(IMediaPlayer mp, int what, int extra);
  }

  interface OnInfoListener {
    boolean onInfo(IMediaPlayer mp, int what, int extra);
  }
}
