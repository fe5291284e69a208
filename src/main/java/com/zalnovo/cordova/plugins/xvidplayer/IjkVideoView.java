/*
 * Wraps an AndroidMediaPlayer behind IMediaPlayer together with a TextureView, giving one view a
 * MediaPlayer-like API. The player and the surface can arrive in either order: setVideoPath hands
 * over the surface if it already exists, and onSurfaceTextureAvailable attaches the surface to a
 * player that already exists. start and seekTo calls made before preparation are kept in
 * startWanted and seekWanted and applied by the prepared callback. The caller's listeners sit in
 * fields that the player's own callbacks read when they fire, so they may be set before or after
 * setVideoPath.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays a path in an IMediaPlayer and renders it into a TextureView once that has a surface. A
 * start or seek asked for before the player is prepared is remembered and done on prepared.
 */
public class IjkVideoView extends FrameLayout {
  private final RenderView renderView;
  private IMediaPlayer mp;
  private Surface surface;
  private String path;
  /**
   * True from the prepared callback until release; every call into mp that needs a prepared player
   * checks it.
   */
  private boolean prepared;
  /**
   * Whether playback should run. It is kept across setVideoPath, so a start asked for before the
   * path is opened still plays.
   */
  private boolean startWanted;
  /**
   * A seek asked for before preparation; 0 means none, since a newly prepared player is already at
   * 0.
   */
  private int seekWanted;
  private IMediaPlayer.OnPreparedListener onPrepared;
  private IMediaPlayer.OnCompletionListener onCompletion;
  private IMediaPlayer.OnErrorListener onError;
  private IMediaPlayer.OnInfoListener onInfo;

  public IjkVideoView(Context context) {
    super(context);
    renderView = new RenderView(context);
    addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** Opens the path in a new player and prepares it; a failure reaches the error listener. */
  public void setVideoPath(String path) {
    // false keeps startWanted, so start() followed by setVideoPath() plays as soon as the player
    // is prepared; seekWanted is reset to 0.
    release(false);
    this.path = path;
    // Captured in a local rather than read from mp, so the posted error below names this player
    // even if another path has been opened since.
    final IMediaPlayer player = new AndroidMediaPlayer();
    mp = player;
    player.setOnPreparedListener(p -> {
      prepared = true;
      // The seek comes before start, so playback begins at the wanted position.
      if (seekWanted > 0) {
        p.seekTo(seekWanted);
      }
      if (startWanted) {
        p.start();
      }
      if (onPrepared != null) {
        onPrepared.onPrepared(p);
      }
    });
    player.setOnCompletionListener(p -> {
      // Playback has ended, so preparing a new path later does not start it by itself.
      startWanted = false;
      if (onCompletion != null) {
        onCompletion.onCompletion(p);
      }
    });
    // With no listener, the error counts as unhandled (false).
    player.setOnErrorListener((p, what, extra) -> onError != null && onError.onError(p, what, extra));
    player.setOnInfoListener((p, what, extra) -> onInfo != null && onInfo.onInfo(p, what, extra));
    try {
      if (surface != null) {
        player.setSurface(surface);
      }
      player.setDataSource(path);
      player.prepareAsync();
    } catch (Exception ex) {
      // As the device reports a source it cannot open: later, as an unknown error.
      post(() -> {
        // Posting lets a caller that sets its error listener after setVideoPath returns still be
        // told.
        if (onError != null) {
          onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
      });
    }
  }

  public void start() {
    startWanted = true;
    // If not prepared yet, the prepared callback calls start.
    if (prepared) {
      mp.start();
    }
  }

  public void pause() {
    startWanted = false;
    if (prepared) {
      mp.pause();
    }
  }

  public boolean isPlaying() {
    // False before preparation, rather than asking a player that is not ready.
    return prepared && mp.isPlaying();
  }

  public void seekTo(int ms) {
    if (prepared) {
      mp.seekTo(ms);
    } else {
      // Only the latest seek made before preparation is kept.
      seekWanted = ms;
    }
  }

  /** Before the player is prepared, the position a seek asked for. */
  public int getCurrentPosition() {
    // Cast from long; a position fits in an int up to 2^31 ms, about 24.8 days.
    return prepared ? (int) mp.getCurrentPosition() : seekWanted;
  }

  /** -1 until the player is prepared. */
  public int getDuration() {
    return prepared ? (int) mp.getDuration() : -1;
  }

  public int getSurfaceWidth() {
    return renderView.getWidth();
  }

  public int getSurfaceHeight() {
    return renderView.getHeight();
  }

  public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
    onPrepared = listener;
  }

  public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
    onCompletion = listener;
  }

  public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
    onError = listener;
  }

  public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
    onInfo = listener;
  }

  /** Releases the player; clearTargetState also forgets a wish to start. */
  public void release(boolean clearTargetState) {
    if (mp != null) {
      mp.release();
      mp = null;
    }
    prepared = false;
    // A remembered seek belongs to the released player's source, so it is dropped.
    seekWanted = 0;
    if (clearTargetState) {
      startWanted = false;
    }
  }

  /** Detaches the player from the surface but keeps it. */
  public void releaseWithoutStop() {
    if (mp != null) {
      // The player keeps its state and position; onSurfaceTextureAvailable attaches the next
      // surface.
      mp.setSurface(null);
    }
  }

  public void stopPlayback() {
    if (mp != null) {
      // stop comes before release, and release(true) also clears startWanted so nothing restarts
      // on its own.
      mp.stop();
    }
    release(true);
  }

  public TextureView getRenderedView() {
    return renderView;
  }

  /**
   * Renders the player. Until it has a frame, getBitmap() gives the frame at the current position
   * from the file itself.
   */
  private class RenderView extends TextureView implements TextureView.SurfaceTextureListener {
    RenderView(Context context) {
      super(context);
      setSurfaceTextureListener(this);
    }

    @Override
    public Bitmap getBitmap() {
      // isAvailable is true once the SurfaceTexture exists; until then the frame comes from the
      // file.
      if (isAvailable()) {
        return super.getBitmap();
      }
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(path);
        // getFrameAtTime takes microseconds, so 1500 ms becomes 1500000.
        return retriever.getFrameAtTime(getCurrentPosition() * 1000L);
      } catch (Exception ex) {
        // An unreadable or missing path gives no bitmap rather than an exception.
        return null;
      } finally {
        try {
          retriever.release();
        } catch (Exception ex) {
          // Nothing left to free.
        }
      }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      // Kept in the field so that a player made later by setVideoPath is attached to it.
      surface = new Surface(texture);
      if (mp != null) {
        mp.setSurface(surface);
      }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      // Detached first so the player no longer draws into the surface freed below.
      if (mp != null) {
        mp.setSurface(null);
      }
      surface.release();
      surface = null;
      // true lets TextureView release the SurfaceTexture itself.
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
  }
}
