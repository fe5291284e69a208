/*
 * Exercises the player plugin through CordovaHost.exec, with JSON-array arguments whose first
 * element is the player index. init places an IjkVideoView beneath the WebView inside its parent,
 * and later actions find the player by that index. host.video, host.file and host.media set up a
 * playable file of a given length, a file of a given size and a library row. host.idle advances
 * playback time. Single-valued answers go through answer, which demands exactly one result.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnovo.xvid.example.CordovaHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class XvidPlayerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Player index 0, a rectangle as a JSON string in density-independent units (left 10, top 20,
   * 160 by 90), then an empty third argument.
   */
  private static final String INIT = "[0, '{\"left\":10,\"top\":20,\"width\":160,\"height\":90}', '']";
  private CordovaHost host;
  private String a;

  @Before
  public void setUp() {
    host = new CordovaHost();
    // The file sits in a folder named Camera, the folder name that getVideos is expected to
    // report.
    a = tmp.getRoot() + "/Camera/a.mp4";
  }

  private CordovaHost.Call exec(String action, String args) {
    return host.exec("XvidPlayer", action, args);
  }

  /** The one message an action answered with. */
  private String answer(String action, String args) {
    CordovaHost.Call call = exec(action, args);
    assertEquals(1, call.results.size());
    return call.results.get(0).getStrMessage();
  }

  private static String type(PluginResult result) throws Exception {
    // Each event message is a JSON object naming its kind in "type".
    return new JSONObject(result.getStrMessage()).getString("type");
  }

  private static void assertStatus(PluginResult.Status status, CordovaHost.Call call) {
    assertEquals(status.ordinal(), call.results.get(0).getStatus());
  }

  private ViewGroup page() {
    // Players are added to the WebView's parent, so this is where their position and stacking are
    // checked.
    return (ViewGroup) host.appView.getView().getParent();
  }

  /** Inits player 0: it lies under the page, the first child of the WebView's parent. */
  private IjkVideoView initPlayer() {
    exec("init", INIT);
    return (IjkVideoView) page().getChildAt(0);
  }

  /** Inits a player and plays a 5 s file on it. */
  private CordovaHost.Call play() {
    initPlayer();
    // Registers a 5000 ms video. The play arguments are player index, path and start position 0.
    host.video(a, 5000);
    return exec("play", "[0, '" + a + "', 0]");
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void initLaysPlayerUnderPageScaledByDensity() {
    CordovaHost.Call call = exec("init", INIT);
    assertTrue(call.returned);
    assertStatus(PluginResult.Status.NO_RESULT, call);
    assertTrue(call.results.get(0).getKeepCallback());
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page().getChildAt(0).getLayoutParams();
    assertTrue(page().getChildAt(0) instanceof IjkVideoView);
    // At xhdpi each unit is 2 pixels: 10 becomes 20, 20 becomes 40, 160 becomes 320 and 90 becomes
    // 180.
    assertEquals(20, params.leftMargin);
    assertEquals(40, params.topMargin);
    assertEquals(320, params.width);
    assertEquals(180, params.height);
  }

  @Test
  public void playReportsStartedBufferingAndEnded() throws Exception {
    initPlayer();
    host.video(a, 5000);
    // Stalls playback for 500 ms at 2000 ms. Playing to the end then takes about 5500 ms, which
    // the 5600 ms idle covers.
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(a)).scheduleBufferUnderrunAtOffset(2000, 500);
    CordovaHost.Call call = exec("play", "[0, '" + a + "', 0]");
    // The play call's first result comes before any event, and "started" is the first event.
    assertEquals(2, call.results.size());
    assertEquals("started", type(call.results.get(1)));
    host.idle(5600);
    assertEquals("Info", type(call.results.get(2)));
    List<String> types = new ArrayList<>();
    for (PluginResult result : call.results.subList(1, call.results.size())) {
      types.add(type(result));
    }
    // indexOf gives -1 for a missing type, which makes these comparisons fail. They therefore also
    // prove that seeking and seeked were sent after Info.
    assertTrue(types.indexOf("Info") < types.indexOf("seeking"));
    assertTrue(types.indexOf("seeking") < types.indexOf("seeked"));
    PluginResult last = call.results.get(call.results.size() - 1);
    assertEquals("ended", type(last));
    // "ended" is the last event and releases the callback.
    assertFalse(last.getKeepCallback());
  }

  @Test
  public void stopSeekAndStartMoveThePosition() {
    play();
    host.idle(1000);
    // Positions come back in milliseconds as a double string.
    assertEquals("1000.0", answer("getCurrentTime", "[0]"));
    exec("stop", "[0]");
    host.idle(1000);
    // stop pauses playback: another second of idling leaves the position at 1000.
    assertEquals("1000.0", answer("getCurrentTime", "[0]"));
    exec("seekTo", "[0, 3000]");
    assertEquals("3000.0", answer("getCurrentTime", "[0]"));
    assertEquals("5000.0", answer("getDuration", "[0]"));
    exec("start", "[0]");
    host.idle(500);
    // Resuming from 3000 and idling 500 ms gives 3500.
    assertEquals("3500.0", answer("getCurrentTime", "[0]"));
  }

  @Test
  public void startWithin100msOfTheEndRewinds() {
    play();
    exec("stop", "[0]");
    exec("seekTo", "[0, 4800]");
    exec("start", "[0]");
    // 4800 is 200 ms before the 5000 ms end, so start resumes there. 4950 is only 50 ms before the
    // end, so start rewinds to 0.
    assertEquals("4800.0", answer("getCurrentTime", "[0]"));
    exec("stop", "[0]");
    exec("seekTo", "[0, 4950]");
    exec("start", "[0]");
    assertEquals("0.0", answer("getCurrentTime", "[0]"));
  }

  @Test
  public void setUrlOpensTheFileWithoutPlaying() {
    initPlayer();
    host.video(a, 5000);
    // setUrl sends nothing back. Idling lets the file finish opening, so the duration is known
    // while the position stays at 0.
    assertTrue(exec("setUrl", "[0, '" + a + "']").results.isEmpty());
    host.idle(1000);
    assertEquals("5000.0", answer("getDuration", "[0]"));
    assertEquals("0.0", answer("getCurrentTime", "[0]"));
  }

  @Test
  public void hideAndShow() {
    IjkVideoView player = initPlayer();
    exec("hide", "[0]");
    assertEquals(View.INVISIBLE, player.getVisibility());
    exec("show", "[0]");
    assertEquals(View.VISIBLE, player.getVisibility());
  }

  @Test
  public void redrawMovesPlayerAndKeepsPageOnTop() {
    IjkVideoView player = initPlayer();
    // At the default density the rectangle maps one to one onto pixels. Afterwards the WebView
    // must be the last child of its parent, so it is drawn above the player.
    exec("redraw", "[0, '{\"left\":5,\"top\":6,\"width\":70,\"height\":80}', true]");
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
    assertEquals(5, params.leftMargin);
    assertEquals(6, params.topMargin);
    assertEquals(70, params.width);
    assertEquals(80, params.height);
    assertEquals(host.appView.getView(), page().getChildAt(page().getChildCount() - 1));
  }

  @Test
  public void destroyRemovesPlayer() {
    IjkVideoView player = initPlayer();
    assertTrue(exec("destroy", "[0]").returned);
    // destroy answers true and detaches the player from its parent.
    assertNull(player.getParent());
  }

  @Test
  public void volumeIsSetReadAndShown() {
    AudioManager am = (AudioManager) host.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    initPlayer();
    // setVolume answers the music level before the change, 5 over the maximum, then sets the level
    // to (int)(max * 0.6). With a maximum of 15, for example, that is 9, and getVolume then
    // answers 9 / 15 = 0.6 regardless of its 0.1 argument.
    assertEquals(String.valueOf(5.0 / max), answer("setVolume", "[0, 0.6]"));
    int level = (int) (max * 0.6);
    assertEquals(String.valueOf((double) level / max), answer("getVolume", "[0, 0.1]"));
    assertTrue(exec("showVolumeControls", "[0]").returned);
    assertEquals(level, am.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void checkFileTellsWhetherItExists() {
    host.file(a, 10);
    assertEquals("0", answer("checkFile", "[0, 'file://" + a + "']"));
    assertEquals("-1", answer("checkFile", "[0, '" + a + ".gone']"));
  }

  @Test
  public void getVideosListsTheLibraryAndImportStatusCounts() throws Exception {
    String b = tmp.getRoot() + "/Camera/b.mp4";
    host.file(a, 2500);
    host.file(b, 1500);
    File thumbnail = host.file(tmp.getRoot() + "/thumbnails/a.jpg", 10);
    ContentValues row = new ContentValues();
    row.put(MediaStore.Video.Thumbnails.DATA, thumbnail.getPath());
    // host.media returns the new row's id, which links this thumbnail row to video a.
    row.put(MediaStore.Video.Thumbnails.VIDEO_ID, host.media(a, "Camera", 61500));
    host.activity.getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, row);
    host.media(b, "Camera", 5000);
    // The answer is a JSON object whose "videos" array must list a before b.
    JSONArray videos = new JSONObject(exec("getVideos", "[0, '', 0]").results.get(0).getMessage()).getJSONArray("videos");
    assertEquals(2, videos.length());
    JSONObject first = videos.getJSONObject(0);
    assertEquals(a, first.getString("path"));
    assertEquals("Camera", first.getString("folder"));
    assertEquals("1m 2s", first.getString("friendlyDuration"));
    // The size comes from the file's 2500 bytes. The duration of 61500 ms shows as "1m 2s", as in
    // the model tests.
    assertEquals(2500, first.getLong("size"));
    assertEquals(thumbnail.getPath(), first.getString("thumbnail"));
    assertEquals(b, videos.getJSONObject(1).getString("path"));
    assertEquals("5s", videos.getJSONObject(1).getString("friendlyDuration"));
    assertEquals("Videos processed: 2 of 2", answer("getImportStatus", "[0]"));
  }

  @Test
  public void extractThumbnailWritesPngOfFirstFrame() {
    host.video(a, 5000);
    // A frame is registered at 1000 ms. The last argument, 7, names the output file
    // xvid_thumbnail_7.png in the app's files directory.
    ShadowMediaMetadataRetriever.addFrame(a, 1000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    String png = answer("extractThumbnail", "[0, '" + a + "', 7]");
    assertEquals(host.activity.getFilesDir() + "/xvid_thumbnail_7.png", png);
    assertTrue(new File(png).length() > 0);
  }

  @Test
  public void deleteVideoRemovesRowOnce() {
    long id = host.media(a, "Camera", 1000);
    assertStatus(PluginResult.Status.OK, exec("deleteVideo", "[0, " + id + "]"));
    // The first delete removes the row. The second finds no row with that id and answers ERROR.
    assertStatus(PluginResult.Status.ERROR, exec("deleteVideo", "[0, " + id + "]"));
  }

  @Test
  public void renameVideoMovesFile() {
    String b = tmp.getRoot() + "/Camera/b.mp4";
    host.file(a, 10);
    host.media(a, "Camera", 1000);
    assertStatus(PluginResult.Status.OK, exec("renameVideo", "[0, '" + a + "', '" + b + "']"));
    assertFalse(new File(a).exists());
    assertTrue(new File(b).exists());
    // After the move, no library row is left under the old path.
    try (Cursor rows = host.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
        "_data = ?", new String[] {a}, null)) {
      assertEquals(0, rows.getCount());
    }
    // Renaming again fails because the old file no longer exists.
    assertStatus(PluginResult.Status.ERROR, exec("renameVideo", "[0, '" + a + "', '" + b + "']"));
  }

  @Test
  public void unknownActionOrMissingPlayerReturnsFalse() {
    initPlayer();
    // An unknown action and an unknown player index (9) both make exec return false.
    assertFalse(exec("fly", "[0]").returned);
    assertFalse(exec("getDuration", "[9]").returned);
  }
}
