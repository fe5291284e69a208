/*
 * Builds the example app inside Robolectric and drives it the way a page and a user would. The
 * constructor registers a fake media library and two cameras, builds MainActivity through to
 * resume, swaps Cordova's thread pool for one that counts its tasks, and tells the WebView client
 * that the page has loaded. exec calls a plugin's execute with a CallbackContext that records each
 * result into a Call. exec, tap and back end with idle, which waits for the counted background
 * tasks while running the main looper, then advances fake time. file, video and media put content
 * on the device for plugins to find.
 */
package com.zalnovo.xvid.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovo.stubs.MediaLibraryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example app under Robolectric: MainActivity (Cordova's own CordovaActivity reading
 * config.xml) with the device's part around it, a back and a front camera and a media library.
 * exec hands a call to the plugin that the activity's PluginManager holds, as cordova.exec does.
 */
public class CordovaHost {
  /** One exec: what execute returned or threw, and every result that reached the page. */
  public static class Call {
    /**
     * Null when the plugin was not found or execute threw.
     */
    public Boolean returned;
    /**
     * Null unless execute threw.
     */
    public Throwable thrown;
    /**
     * Copy-on-write because results can be added from Cordova's pool threads while the caller
     * reads the list.
     */
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
  }

  public final MainActivity activity;
  public final CordovaWebView appView;
  /** Tasks handed to Cordova's thread pool and not finished yet. */
  private final AtomicInteger pending = new AtomicInteger();
  /**
   * Numbers callbacks from 1, one for each exec whose plugin is found.
   */
  private int callbackId;

  public CordovaHost() {
    // Registered before the activity is built, so whatever runs during setup finds the provider
    // and both cameras.
    Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    // setup() takes the activity through create, start and resume.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    try {
      // appView and cordovaInterface are reached by reflection. The pool below has no core threads
      // and a SynchronousQueue, so each task runs at once on an idle or new thread and never waits
      // in a queue.
      appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
      // Cordova's thread pool, counting its tasks: a pool's active count misses a task just handed over.
      field(CordovaInterfaceImpl.class, "threadPool").set(field(CordovaActivity.class, "cordovaInterface").get(activity),
          new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable task) {
          pending.incrementAndGet();
          super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
          // afterExecute runs whether the task ended normally or threw, so the count always
          // returns to zero.
          pending.decrementAndGet();
        }
      });
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    // Robolectric's WebView loads no page: tell Cordova the page has loaded, as the WebView would.
    WebView webView = (WebView) appView.getView();
    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onPageStarted(webView, appView.getUrl(), null);
    client.onPageFinished(webView, appView.getUrl());
  }

  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** A protected field of Cordova's, as a subclass would reach it. */
  private static Field field(Class<?> owner, String name) {
    try {
      // getDeclaredField looks only at owner itself and not at its superclasses, so owner must be
      // the declaring class.
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  public Call exec(String service, String action, String jsonArgs) {
    final Call call = new Call();
    CordovaPlugin plugin = appView.getPluginManager().getPlugin(service);
    if (plugin == null) {
      // Reported the way cordova.exec reports a missing service, and nothing is called; returned
      // stays null.
      call.results.add(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
      return call;
    }
    CallbackContext callback = new CallbackContext(String.valueOf(++callbackId), appView) {
      @Override
      public void sendPluginResult(PluginResult result) {
        // Read before super, which marks the callback finished on a result without keepCallback.
        // The result that closes the callback is therefore recorded, and later ones are not.
        boolean finished = isFinished();
        super.sendPluginResult(result);
        if (!finished) {
          call.results.add(result);
        }
      }
    };
    // What execute gives back reaches the page as Cordova's PluginManager reports it.
    try {
      // Auto-unboxed; false means the plugin does not know the action.
      call.returned = plugin.execute(action, jsonArgs, callback);
      if (!call.returned) {
        callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
      }
    } catch (JSONException e) {
      call.thrown = e;
      callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
    } catch (Exception e) {
      call.thrown = e;
      // Any other exception reaches the page as an ERROR result carrying the exception's message.
      callback.error(e.getMessage());
    }
    // Lets the background work that execute started finish and the main looper run, so results
    // sent right away are already in call.results.
    idle(0);
    return call;
  }

  /** The view on the screen with this id name. */
  public View view(String idName) {
    return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
  }

  /** Taps the view with this id name, as a user's finger would. */
  public void tap(String idName) {
    view(idName).performClick();
    idle(0);
  }

  public void back() {
    // A full press, down then up, as the device delivers it; Activity acts on back at key up.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(0);
  }

  /** Lets ms of time pass on the main looper, and Cordova's background work finish. */
  public void idle(long ms) {
    long left = ms;
    do {
      // Steps are at most 100 ms. idle(250) runs steps of 100, 100 and 50. idle(0) runs once with
      // a step of 0, which only runs work that is already due.
      long step = Math.min(left, 100);
      try {
        // Waits for the counted pool tasks, running the main looper between checks so work they
        // post to the main thread is not left waiting.
        while (pending.get() > 0) {
          shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(10);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops waiting; the fake time below still advances.
        Thread.currentThread().interrupt();
      }
      // Advances Robolectric's paused main-looper clock and runs the tasks that fall due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      left -= step;
    } while (left > 0);
  }

  /** A file of this many bytes on the device. */
  public File file(String path, int bytes) {
    File file = new File(path);
    // Creates missing folders; the file is filled with the given number of zero bytes.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[bytes]);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return file;
  }

  /** A video file whose duration the device's media player knows; it reports its first frame. */
  public File video(String path, int durationMs) {
    // The given duration and a preparation delay of 0.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
    // At 1 ms into playback the shadow player reports that video rendering has started, as a real
    // first frame would.
    info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    // Keyed by the path string, so a MediaPlayer given the same path gets this info.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
    return file(path, 2048);
  }

  /** A video's row in the media library; returns its id. */
  public long media(String path, String folder, int durationMs) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DATA, path);
    values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
    values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder);
    values.put(MediaStore.Video.Media.DURATION, durationMs);
    values.put(MediaStore.Video.Media.RESOLUTION, "1280x720");
    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
    // The insert goes to the provider registered under the media authority; the row id is the last
    // path segment of the URI it returns.
    return Long.parseLong(activity.getContentResolver()
        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
  }
}
