/*
 * Drives the camera plugin through CordovaHost the way the page would, then checks the results
 * sent back, the texts of the views, the camera that was opened and the row in the media library.
 * Each test gets a fresh host from setUp. Every show call answers first with a NO_RESULT that
 * keeps the callback. Later results, such as the recording path or "_close_", therefore start at
 * index 1 of that same call's list.
 */
package com.zalnovo.cordova.plugins.xvidcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zalnovo.xvid.example.CordovaHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class XvidCameraPluginTest {
  /**
   * The exec arguments are a JSON array whose first object holds latitude and longitude as
   * strings. The recording test expects exactly these strings, "1.5" and "2.5", in the stored
   * video row.
   */
  private static final String LOCATION = "[{\"latitude\":\"1.5\",\"longitude\":\"2.5\"}]";
  private CordovaHost host;

  @Before
  public void setUp() {
    host = new CordovaHost();
  }

  private String text(String idName) {
    return ((TextView) host.view(idName)).getText().toString();
  }

  private CordovaHost.Call show() {
    return host.exec("XvidCamera", "show", LOCATION);
  }

  /**
   * Checks the count first, so an extra or missing result fails before any message is compared.
   * Then it checks each string message in order.
   */
  private static void assertResults(List<PluginResult> results, String... messages) {
    assertEquals(messages.length, results.size());
    for (int i = 0; i < messages.length; i++) {
      assertEquals(messages[i], results.get(i).getStrMessage());
    }
  }

  @Test
  public void showPutsTheCameraIntoTheLayoutAndKeepsTheCallback() {
    CordovaHost.Call call = show();
    assertEquals(Boolean.TRUE, call.returned);
    assertEquals(1, call.results.size());
    // The expected status is compared by ordinal because getStatus gives an int.
    assertEquals(PluginResult.Status.NO_RESULT.ordinal(), call.results.get(0).getStatus());
    assertTrue(call.results.get(0).getKeepCallback());
    assertEquals(View.VISIBLE, host.view("record_button").getVisibility());
    assertEquals("REC", text("record_button"));
    assertEquals("BACK", text("front_back_camera_switcher"));
    // The fragment's view must hang directly from the activity's "content" view, which lays the
    // camera over the page rather than inside the WebView.
    View fragmentView = host.activity.getFragmentManager().findFragmentByTag(XvidCameraPlugin.FRAGMENT_TAG).getView();
    assertEquals(host.view("content"), fragmentView.getParent());
  }

  @Test
  public void recordingSendsItsPathAndStoresTheLocation() {
    CordovaHost.Call call = show();
    host.tap("record_button");
    // Advancing the clock by 3000 ms makes the timer read "00:03", in minutes and seconds.
    host.idle(3000);
    assertEquals("STOP", text("record_button"));
    assertEquals("00:03", text("record_duration_text"));
    host.tap("record_button");

    // The second tap stops recording and adds exactly one OK result carrying the file path, giving
    // two results in all.
    assertEquals(2, call.results.size());
    PluginResult result = call.results.get(1);
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    String path = result.getStrMessage();
    // The path is passed as the assert message, so a mismatch shows it. The name must be VID_
    // followed by 8 digits, an underscore, 6 digits and .mp4.
    assertTrue(path, path.matches(".*/Movies/Xvid Camera/VID_\\d{8}_\\d{6}\\.mp4"));
    // Looks up the library row whose _data equals the reported path and reads back its two
    // location columns.
    Cursor row = host.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE}, "_data=?",
        new String[] {path}, null);
    assertTrue(row.moveToFirst());
    assertEquals("1.5", row.getString(0));
    assertEquals("2.5", row.getString(1));
    // The WebView is visible again once recording has stopped.
    assertEquals(View.VISIBLE, host.appView.getView().getVisibility());

    // A new show after a finished recording gets only its own NO_RESULT, and the button is back to
    // REC. No recording state carries over.
    CordovaHost.Call again = show();
    assertEquals(1, again.results.size());
    assertEquals("REC", text("record_button"));
  }

  @Test
  public void switchShowsFrontThenBack() {
    show();
    host.tap("front_back_camera_switcher");
    assertEquals("FRONT", text("front_back_camera_switcher"));
    // The last camera id opened tells which camera the switcher chose: 1 after the first tap
    // (FRONT), 0 after the second (BACK).
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    host.tap("front_back_camera_switcher");
    assertEquals("BACK", text("front_back_camera_switcher"));
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
  }

  @Test
  public void settingsChooseTheSizeOfTheNextRecording() {
    show();
    host.tap("settings_view");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // Clicking item 0 picks "320 x 240", which must then be applied when the next recording
    // starts.
    assertArrayEquals(new CharSequence[] {"320 x 240", "640 x 480"}, shadowOf(dialog).getItems());
    shadowOf(dialog).clickOnItem(0);
    host.tap("record_button");
    // Reads the preview size of camera 0 after the record tap, which should be the 320 x 240
    // chosen in the dialog.
    Camera.Size size = Camera.open(0).getParameters().getPreviewSize();
    assertEquals(320, size.width);
    assertEquals(240, size.height);
  }

  @Test
  public void exitButtonAndBackKeyClose() {
    CordovaHost.Call call = show();
    host.tap("exit_button");
    // Skipping the first result leaves exactly one "_close_" for the exit button. The back key on
    // a fresh show must give the same.
    assertResults(call.results.subList(1, call.results.size()), "_close_");
    call = show();
    host.back();
    assertResults(call.results.subList(1, call.results.size()), "_close_");
    // After closing by the back key, the WebView is visible again.
    assertEquals(View.VISIBLE, host.appView.getView().getVisibility());
  }

  @Test
  public void hideCloses() {
    CordovaHost.Call call = show();
    // The hide call itself answers true. The close message goes to the earlier show call's kept
    // callback, not to the hide call.
    CordovaHost.Call hide = host.exec("XvidCamera", "hide", "[]");
    assertEquals(Boolean.TRUE, hide.returned);
    assertResults(call.results.subList(1, call.results.size()), "_close_");
  }

  @Test
  public void getResolutionsAnswersNothing() {
    CordovaHost.Call call = host.exec("XvidCamera", "getResolutions", "[]");
    assertEquals(Boolean.TRUE, call.returned);
    // getResolutions reports the action as handled but sends no result at all.
    assertTrue(call.results.isEmpty());
  }

  @Test
  public void showWithoutLocationThrows() {
    CordovaHost.Call call = host.exec("XvidCamera", "show", "[{}]");
    // "[{}]" has no latitude, so exec throws a JSONException. The host records it in thrown and
    // leaves returned null.
    assertTrue(call.thrown instanceof JSONException);
    assertNull(call.returned);
  }
}
