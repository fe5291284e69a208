/*
 * Serializes a VideoFileModel with Gson and reads fields back from the JSON. The friendly values
 * are thus checked as the page receives them.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The friendly duration and title the page gets for a video. */
public class VideoFileModelTest {
  private static JsonObject model(String title, int ms) {
    return JsonParser.parseString(new Gson().toJson(
        new VideoFileModel(title, "f", "/f/" + title, ms, "", 1, "", 0, null, null, null, "", 0, 0, 0))).getAsJsonObject();
  }

  private static String friendly(String field, String title, int ms) {
    return model(title, ms).get(field).getAsString();
  }

  @Test
  public void friendlyDurationDropsDaysAndRoundsSecondsUp() {
    // 90061000 ms is 1 d 1 h 1 m 1 s, and the day is dropped. 61500 ms is 61.5 s, rounded up to 62
    // s, giving "1m 2s".
    assertEquals("1h 1m 1s", friendly("friendlyDuration", "a.mp4", 90061000));
    assertEquals("1m 2s", friendly("friendlyDuration", "a.mp4", 61500));
    assertEquals("-1s", friendly("friendlyDuration", "a.mp4", 0));
  }

  @Test
  public void friendlyTitleDropsOnlyTheLastExtension() {
    // Only the text after the last dot goes. A name with no dot stays whole.
    assertEquals("my.clip", friendly("friendlyTitle", "my.clip.mp4", 1000));
    assertEquals("clip", friendly("friendlyTitle", "clip", 1000));
  }
}
