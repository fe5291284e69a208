/*
 * Places an IjkVideoView in the WebView's parent FrameLayout, sized and positioned from a JSON
 * rectangle in CSS pixels. It keeps the WebView transparent and in front, so page content draws
 * over the video. init creates the view once. redraw, show, hide, stop and destroy adjust it
 * later, each posting its work to the UI thread with runOnUiThread. setUrl and play store the
 * CallbackContext that the prepared, completion, error and info listeners use to send JSON events
 * to JavaScript. The last dimensions string is kept so show can reapply it after destroy has
 * detached the view.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class XvidPlayerView {
  private static final String TAG = "XvidPlayerView";
  private Activity activity;
  private String packageName;
  private FrameLayout layout;
  private Resources resources;
  /**
   * Last JSON rectangle received. It is written by init, redraw and updateLayout, and show reuses
   * it when it re-adds the view.
   */
  private String dimensions;
  private Context context;
  private Configuration configuration;
  private FrameLayout ijkLayout;
  private IjkVideoView player;
  /**
   * Set once init has added the view. destroy does not clear it, so later init calls return
   * without creating a new player.
   */
  private boolean inited;
  private WebView webView;

  public XvidPlayerView(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    this.context = this.activity.getApplicationContext();
    this.resources = this.context.getResources();
    this.packageName = context.getPackageName();
    this.configuration = this.resources.getConfiguration();
  }

  /**
   * Only pauses, and only while playing; the player keeps its source and position.
   */
  public void stop() {
    Log.d(TAG, "In XvidPlayer.stop() ");

    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Log.d(TAG, "stop called");
        if (player != null) {
          if (player.isPlaying()) {
            Log.d(TAG, "player is playing, calling pause");
            player.pause();
          } else {
            Log.d(TAG, "player is not playing, not doing anything");
          }
        }
      }
    });
  }

  public void show() {
    Log.d(TAG, "In XvidPlayer.show() ");

    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Log.d(TAG, "show called");
        if (player != null) {
          // A null parent means destroy removed the view earlier. In that case it is re-attached
          // to the WebView's parent before being shown.
          FrameLayout layout = (FrameLayout) player.getParent();
          if (layout == null) {
            try {
              layout = (FrameLayout) webView.getParent();
              layout.addView(player);

              updateLayout(player, dimensions);

              webView.setBackgroundColor(Color.TRANSPARENT);

              player.bringToFront();
              player.invalidate();

              webView.invalidate();
              // The WebView is raised last so it stays on top and keeps receiving touches, while
              // the video shows through its transparent background.
              webView.bringToFront();
            } catch (Exception ex) {
              Log.w(TAG, "Exception in readding layout " + ex.getMessage());
              // If re-adding fails, the view stays hidden and no seek is made.
              return;
            }
          }
          player.seekTo(player.getCurrentPosition() + 1);
          player.setVisibility(View.VISIBLE);
          try {
            layout.requestLayout();
          } catch (Exception ex) {
            Log.w(TAG, "Exception in show() " + ex.getMessage());
          }
        }
      }
    });
  }

  /**
   * INVISIBLE keeps the view's layout space, and playback is not paused.
   */
  public void hide() {
    Log.d(TAG, "In XvidPlayer.hide() ");

    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (player != null) {
          player.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  /**
   * Detaches and releases the player, but the field still refers to the view, so a later show
   * re-adds that same view.
   */
  public void destroy() {
    Log.d(TAG, "In XvidPlayer.destroy() ");

    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Log.d(TAG, "destroy called");

        if (player != null) {
          FrameLayout layout = (FrameLayout) player.getParent();
          player.setVisibility(View.INVISIBLE);
          player.pause();
          player.release(true);
          player.releaseWithoutStop();
          player.stopPlayback();

          if (layout != null) {
            layout.removeView(player);
            layout.requestLayout();
            layout.invalidate();
          }
        }
      }
    });
  }

  public void redraw(String dimensions, final boolean onTop) {
    Log.d(TAG, "In XvidPlayer.redraw() " + dimensions + ", onTop " + onTop);
    // Stored on the calling thread, so a show posted later sees the new rectangle even before this
    // runnable runs.
    this.dimensions = dimensions;
    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (player != null) {
          try {
            updateLayout(player, dimensions);
            // Raising the player and then the WebView leaves the WebView topmost, with both
            // backgrounds transparent.
            if (onTop) {
              player.setBackgroundColor(Color.TRANSPARENT);
              player.bringToFront();
              webView.invalidate();
              player.invalidate();

              webView.setBackgroundColor(Color.TRANSPARENT);
              webView.bringToFront();
              webView.requestFocus();
              player.invalidate();
              webView.invalidate();

            }
          } catch (Exception ex) {
            Log.w(TAG, "Exception in updateLayout " + ex.getMessage());
          }
        }
      }
    });
  }

  /**
   * Parses left, top, width and height and scales them by display density. For example, left 10
   * and width 320 at density 2.0 become leftMargin 20 and width 640. A null or empty string yields
   * a zero-size view at 0,0, and a missing key makes getInt throw JSONException. The view must
   * already sit in a FrameLayout, which is why init adds the view before calling this; otherwise
   * the cast throws or params are null.
   */
  public void updateLayout(View view, String dimensions) throws JSONException {

    JSONObject dimensionObj = null;
    this.dimensions = dimensions;
    if (dimensions != null && dimensions.length() > 0) {
      dimensionObj = new JSONObject(dimensions);
    }

    int divLeft = 0;
    int divTop = 0;
    int divW = 0;
    int divH = 0;

    if (dimensionObj != null) {
      divLeft = dimensionObj.getInt("left");
      divTop = dimensionObj.getInt("top");
      divW = dimensionObj.getInt("width");
      divH = dimensionObj.getInt("height");
    }

    double density = resources.getDisplayMetrics().density;

    // The int cast truncates, so 10 at density 1.5 becomes 15, and 11 at density 1.5 becomes 16
    // rather than 16.5.
    divLeft = (int) (divLeft * density);
    divTop = (int) (divTop * density);
    divW = (int) (divW * density);
    divH = (int) (divH * density);

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    FrameLayout parent = (FrameLayout) view.getParent();

    // Without params only a log line is written, and player is left unchanged.
    if (params == null) {

      Log.d(TAG, "No params found for IjkVideoView");
    } else {
      params.height = (divH);
      params.width = (divW);
      params.topMargin = (divTop);
      params.leftMargin = (divLeft);

      FrameLayout.LayoutParams ijkParams = new FrameLayout.LayoutParams(params);

      view.setLayoutParams(ijkParams);
      // The cast requires an IjkVideoView, so passing any other view type throws
      // ClassCastException.
      player = (IjkVideoView) view;
    }
  }

  /**
   * Runs once per instance: it creates the player, attaches the info listener, and sets up the
   * back-key handler. The back key reports through the cb passed here, not through the
   * callbackContext field that setUrl and play set.
   */
  public void init(CallbackContext callbackContext, String dimensions, String src) throws JSONException {
    Log.d(TAG, ">>>> In init with dimensions " + dimensions + " src " + src);
    final CallbackContext cb = callbackContext;
    this.dimensions = dimensions;

    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        try {
          if (inited) {
            Log.d(TAG, "XvidPlayer already inited, exiting");
            return;
          }

          FrameLayout layout = (FrameLayout) webView.getParent();

          IjkVideoView ijkView = new IjkVideoView(context);
          ijkView.setBackgroundColor(0x00ffffff);
          ijkView.setBackgroundColor(0x00ff0000);

          layout.addView(ijkView);
          updateLayout(ijkView, dimensions);

          webView.setBackgroundColor(Color.TRANSPARENT);
          // Both colours have a zero alpha byte, so the WebView stays transparent and the video
          // beneath it stays visible.
          webView.setBackgroundColor(0x0000ff00);
          webView.bringToFront();
          webView.requestFocus();
          player = ijkView;

          player.setOnInfoListener(onVideoInfo);

          // This is set only after setup succeeds. An earlier exception leaves it false, so init
          // can run again.
          inited = true;

          ijkView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Matching only ACTION_UP sends one "hide" event per press. Returning true consumes
              // the key so it goes no further.
              if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                Log.d(TAG, "Backbutton pressed in XvidPlayerView");
                PlayResult playResult = new PlayResult("hide");
                PluginResult result = new PluginResult(PluginResult.Status.OK,
                    playResult.toString());
                result.setKeepCallback(true);
                cb.sendPluginResult(result);
                return true;
              }

              return false;
            }
          });
        } catch (Exception ex) {
          Log.w(TAG, "Exception: " + ex.getMessage());
        }
      }
    });
  }

  ProgressThread pThread;

  /**
   * Shows a toast and then reuses the completion path, so JavaScript receives "ended" and the
   * callback is closed. Returning true marks the error as handled.
   */
  IMediaPlayer.OnErrorListener onVideoError = new IMediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
      Log.d(TAG, ">>> Error: " + framework_err + "," + impl_err);
      Toast.makeText(context, "Error playing video", Toast.LENGTH_LONG).show();
      //
      // If we get an error, end the player!
      //
      onVideoEnded.onCompletion(null);  // null is okay since it isn't actually used
      return true;
    }
  };

  public CallbackContext callbackContext;

  /**
   * Sends "started" and keeps the callback open for later events.
   */
  IMediaPlayer.OnPreparedListener onVideoStarted = new IMediaPlayer.OnPreparedListener() {

    @Override
    public void onPrepared(IMediaPlayer mp) {
      Log.d(TAG, ">>> In onVideoStarted");
      PlayResult playResult = new PlayResult("started");
      PluginResult result = new PluginResult(PluginResult.Status.OK, playResult.toString());
      result.setKeepCallback(true);
      callbackContext.sendPluginResult(result);
    }
  };

  /**
   * keepCallback false closes the JavaScript callback, so further events need a new context from
   * setUrl or play. Any running progress thread is also stopped.
   */
  IMediaPlayer.OnCompletionListener onVideoEnded = new IMediaPlayer.OnCompletionListener() {

    @Override
    public void onCompletion(IMediaPlayer mp) {
      Log.d(TAG, ">>> In onVideoEnded reached");
      PlayResult playResult = new PlayResult("ended");
      PluginResult result = new PluginResult(PluginResult.Status.OK, playResult.toString());
      result.setKeepCallback(false);
      callbackContext.sendPluginResult(result);
      startStopProgressThread(true);
    }
  };

  /**
   * Reports what and extra together with the current surface size. PlayResult renames the
   * buffering start and end codes to "seeking" and "seeked"; other codes stay "Info". Returning
   * true marks the info as handled.
   */
  IMediaPlayer.OnInfoListener onVideoInfo = new IMediaPlayer.OnInfoListener() {

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
      Log.d(TAG, ">>> In onInfo reached " + what + ", " + extra);
      JSONObject obj = new JSONObject();
      try {
        obj.put("arg1", what);
        obj.put("arg2", extra);
        obj.put("height", player.getSurfaceHeight());
        obj.put("width", player.getSurfaceWidth());

      } catch (JSONException ex) {
        Log.e(TAG, "JSONException: " + ex.toString());
      }
      PlayResult playResult = new PlayResult("Info", what, extra, obj);
      PluginResult result = new PluginResult(PluginResult.Status.OK, playResult.toString());
      result.setKeepCallback(true);
      callbackContext.sendPluginResult(result);
      startStopProgressThread(true);
      return true;
    }
  };

  /**
   * Stores the callback and loads the source without starting playback or attaching the prepared,
   * completion and error listeners. A null or empty url leaves the current source unchanged.
   */
  public void setUrl(CallbackContext cb, final String url) {
    this.callbackContext = cb;
    Log.d(TAG, "Calling setURL for " + url);
    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        try {
          if (url != null && !url.isEmpty()) {
            Log.d(TAG, "setUrl: Setting url " + url.toString());
            player.setVideoPath(url);
          }

        } catch (Exception ex) {
          Log.d(TAG, "Exception: " + ex.getMessage());
        }
      }
    });

  }

  /**
   * position is in seconds. A positive value seeks before start: 12.7 truncates to 12, giving
   * seekTo(12000). Otherwise playback resumes from the current point, unless that point is within
   * 100 ms of the end. For example, duration 60000 and current 59950 leaves 50, so playback
   * restarts at 0. An unknown duration of 0 or less never rewinds.
   */
  public void play(CallbackContext cb, final String url, double position) {
    this.callbackContext = cb;
    this.activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        try {
          if (url != null && !url.isEmpty()) {
            Log.d(TAG, "run(): Setting url " + url.toString());
            player.setVideoPath(url);
          }

          // The listeners are attached on every play, so the completion and error listeners exist
          // only after play has run at least once.
          player.setOnPreparedListener(onVideoStarted);
          player.setOnCompletionListener(onVideoEnded);
          player.setOnErrorListener(onVideoError);

          if (position > 0) {
            Log.d(TAG, "Seeking in play to " + position);
            player.seekTo(((int)position)*1000);
          } else {
            int currentPos = player.getCurrentPosition();
            int duration = player.getDuration();
            Log.d(TAG, "Position in play is 0, starting from " + currentPos + " duration is " + duration);
            if (duration > 0 && (duration - currentPos) <= 100) {
              Log.d(TAG, "At end of video, starting from 0");
              player.seekTo(0);
            }
          }
          Log.d(TAG, "Starting to play from position " + player.getCurrentPosition());
          player.start();
        } catch (Exception ex) {
          Log.w(TAG, "Exception: " + ex.getMessage());
        }
      }
    });
  }

  /**
   * Builds the JSON text sent to JavaScript: type, extra, and an optional obj. The code argument
   * only affects the type and is not written out itself.
   */
  private class PlayResult {
    private JSONObject obj;

    public PlayResult(String eventType, int code, int extra) {
      _init(eventType, code, extra, null);
    }

    public PlayResult(String eventType) {
      _init(eventType, 0, 0, null);
    }

    public PlayResult(String eventType, int code, int extra, JSONObject extraObj) {
      _init(eventType, code, extra, extraObj);
    }

    private void _init(String eventType, int code, int extra, JSONObject extraObj) {
      obj = new JSONObject();
      if (eventType == "Info") {
        switch (code) {
          case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            eventType = "seeking";
            break;
          case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            eventType = "seeked";
            break;
          default:
            break;
        }
      }
      try {
        obj.put("type", eventType);
        obj.put("extra", extra);
        if (extraObj != null) {
          obj.put("obj", extraObj);
        }
        Log.d(TAG, "PlayResult is " + obj.toString());
      } catch (JSONException ex) {
        Log.e(TAG, "JSONException: " + ex.toString());
      }
    }

    @Override
    public String toString() {
      return obj.toString();
    }

  }

  /**
   * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the music stream
   * level.
   */
  public void showVolumeControls() {
    AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
        AudioManager.ADJUST_SAME,
        AudioManager.FLAG_SHOW_UI);
  }

  /**
   * vol is a fraction of the maximum, truncated to a step. For example, 0.5 of 15 sets 7. The
   * return value is the level read before the change, so 10 of 15 returns about 0.667.
   */
  public double setVolume(double vol) {
    Log.d(TAG, "setVolume: input " + vol);
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * vol), 0);

    am.getStreamVolume(AudioManager.STREAM_MUSIC);
    double retVolume = (double) currentVolume / (double) maxVolume;
    return retVolume;
  }

  /**
   * Returns the music stream level as a fraction of its maximum, from 0.0 to 1.0.
   */
  public double getVolume() {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    double retVolume = (double) currentVolume / (double) maxVolume;
    return retVolume;
  }

  public void reportPosition(int currentPos, int bufferPct, int duration) {
    String currentStatus = "Pos: " + currentPos + ", Buf: " + bufferPct + ", Dur:" + duration;
  }

  /**
   * pos is in milliseconds. Unlike most methods here, this calls the player on the caller's thread
   * rather than posting to the UI thread.
   */
  public void seekTo(int pos) {
    if (player != null) {
      Log.d(TAG, "seekTo: seeking player to " + pos);
      player.seekTo(pos);
    }
  }

  /**
   * In milliseconds, and 0 when no player exists.
   */
  public double getDuration() {
    double duration = 0;
    if (player != null) {
      duration = player.getDuration();
    }
    return duration;
  }

  public double getCurrentPosition() {
    double pos = 0;
    if (player != null) {
      pos = player.getCurrentPosition();
    }
    return pos;

  }

  /**
   * Creates the thread lazily. A start request starts it only if it is not already alive. A stop
   * request interrupts a live thread and drops it, because a finished Thread cannot be started
   * again.
   */
  private void startStopProgressThread(boolean doStop) {
    if (pThread == null) {
      pThread = new ProgressThread(this);
    }

    if (!doStop) {
      if (!pThread.isAlive()) {
        pThread.start();
      }
    } else {
      if (pThread.isAlive()) {
        pThread.interrupt();
        pThread = null;
      }
    }
  }

  /**
   * Holds the view weakly, so the thread does not keep the XvidPlayerView alive.
   */
  private class ProgressThread extends Thread {
    int currentPos;
    int bufferPercentage;
    int duration;
    private Object locker = new Object();
    private Runnable reportPosition = new Runnable() {

      @Override
      public void run() {
        view.get().reportPosition(currentPos, bufferPercentage, duration);
      }
    };

    WeakReference<XvidPlayerView> view;

    public ProgressThread(XvidPlayerView view) {
      this.view = new WeakReference<>(view);
    }

    @Override
    public void run() {
      super.run();
      // Sleeps in 20-second steps until interrupted, and the interrupt ends the thread through the
      // return below.
      do {
        synchronized (locker) {
          try {
            sleep(20000);
          } catch (InterruptedException e) {
            return;
          }
        }
      } while (true);

    }
  }

}
