/*
 * Runs a script of commands against one CordovaHost as a single Robolectric test. run reads the
 * file, skips blank and # lines, echoes each line and hands it to runLine. It prints any failure
 * and then calls printResults. Each exec is kept with a label, and printed holds how many of its
 * results have been shown already. Results that arrive later, for example during a wait, are
 * printed after the line that let them arrive.
 */
package com.zalnovo.xvid.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's start: stands in for the page (Robolectric's WebView runs no JavaScript). Reads the
 * commands file named by the system property "commands" (default example/commands.txt) and runs
 * each line, printing every result that reaches the page:
 *   SERVICE ACTION [JSON-ARGS]   as cordova.exec(ok, fail, SERVICE, ACTION, ARGS)
 *   tap ID-NAME | back | wait MS  the user's part, and time passing
 *   file PATH BYTES | video PATH MS | media PATH FOLDER MS   what the device holds
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
  private final List<String> names = new ArrayList<>();
  private final List<CordovaHost.Call> calls = new ArrayList<>();
  private final List<Integer> printed = new ArrayList<>();

  @Test
  public void run() throws Exception {
    CordovaHost host = new CordovaHost();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "example/commands.txt")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      try {
        runLine(host, line);
      } catch (Exception e) {
        System.out.println("  failed: " + e);
      }
      printResults();
    }
  }

  private void runLine(CordovaHost host, String line) {
    // Splits into at most three words, so JSON arguments keep their spaces: "SVC act [1, 2]" gives
    // SVC, act and "[1, 2]".
    String[] w = line.split("\\s+", 3);
    switch (w[0]) {
      case "tap": host.tap(w[1]); break;
      case "back": host.back(); break;
      case "wait": host.idle(Long.parseLong(w[1])); break;
      case "file": host.file(w[1], Integer.parseInt(w[2])); break;
      case "video": host.video(w[1], Integer.parseInt(w[2])); break;
      case "media":
        // media needs four words, so the folder name cannot contain spaces.
        String[] m = line.split("\\s+");
        System.out.println("  media id " + host.media(m[1], m[2], Integer.parseInt(m[3])));
        break;
      default:
        // A missing action becomes empty, and missing arguments become an empty JSON array.
        CordovaHost.Call call = host.exec(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "[]");
        System.out.println("  execute " + (call.thrown != null ? "threw " + call.thrown : "returned " + call.returned));
        // Labels count from #0 in the order the calls were made; calls, names and printed share
        // one index.
        names.add("#" + calls.size() + " " + w[0] + " " + (w.length > 1 ? w[1] : ""));
        calls.add(call);
        printed.add(0);
    }
  }

  private void printResults() {
    for (int i = 0; i < calls.size(); i++) {
      List<PluginResult> results = calls.get(i).results;
      for (int j = printed.get(i); j < results.size(); j++) {
        PluginResult r = results.get(j);
        // The status int is the enum's ordinal, so values() maps it back to its name.
        System.out.println("  [" + names.get(i) + "] " + PluginResult.Status.values()[r.getStatus()] + " "
            + r.getMessage() + (r.getKeepCallback() ? " (callback kept)" : ""));
      }
      printed.set(i, results.size());
    }
  }
}
