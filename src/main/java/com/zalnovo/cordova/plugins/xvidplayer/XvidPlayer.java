/*
 * A Cordova plugin that routes JavaScript actions either to native player views or to MediaStore
 * video-library work. `execute` saves the callback, picks the view for the index given as the
 * first argument, and dispatches on the action name. Views live in a static array: `init` fills a
 * slot and `destroy` clears it, so `init` must come before any per-view action on that index.
 * `getVideos` scans the MediaStore on a pool thread, finds or generates thumbnails, and later
 * answers through the saved `callbackContext`. `getImportStatus` polls progress through the shared
 * static `importStatus` string.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XvidPlayer extends CordovaPlugin {
    private static final String TAG = "XvidPlayer";
    /**
     * 10 * 1024 gives 10240 slots. An index at or above this is only logged, so the view stays
     * null.
     */
    private static int MAX_VIEWS = 10 * 1024;
    /**
     * Static, so every plugin instance shares the same slots.
     */
    private static XvidPlayerView[] players = new XvidPlayerView[MAX_VIEWS];
    /**
     * Every action except `getImportStatus` replaces this. `getVideos`, `deleteVideo` and
     * `renameVideo` therefore answer whichever call set it most recently.
     */
    public  CallbackContext callbackContext;
    /**
     * Kept apart so that polling for progress never replaces the callback a running scan will
     * answer.
     */
    public  CallbackContext callbackContextImportStatus;
    /**
     * Refreshed on every `execute` call. The static helpers read it, so they only work after at
     * least one `execute`.
     */
    private static Activity activity;
    private static String path;
    private static Context context; // Same object as activity.
    /**
     * Holds its initial text until a scan starts. The scan then rewrites it on a pool thread for
     * each row processed.
     */
    private static String importStatus  = "Import Status:";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        try {
            activity = cordova.getActivity();
            context = activity;
            if (action.equals("getImportStatus")) {
                callbackContextImportStatus = callbackContext;
            } else {
                this.callbackContext = callbackContext;
            }
            // Every action, even one that never touches a view, must supply an integer first
            // argument, or the thrown `JSONException` makes the call return false. Only the upper
            // bound is checked, so a negative index throws on the array access, and the outer
            // catch turns that into false.
            final int index = args.getInt(0);
            XvidPlayerView view = null;
            if (index < players.length) {
                view = players[index];
            } else {
                Log.e(TAG, "Invalid index " + index + " for players array of length " + players.length);
            }
            // The listed actions create a view or work without one. Any other action needs a view
            // already stored at the index.
            if (!action.equals("init") && !action.equals("getVideos") &&
                !action.equals("checkFile") &&
                !action.equals("renameVideo") &&
                !action.equals("deleteVideo") &&
                !action.equals("extractThumbnail") &&
                !action.equals("getImportStatus") && view == null) {
                Log.e(TAG, "Invalid view for action " + action + " index " + index);
                return false;
            }
            switch (action) {
                case "init":
                    Log.d(TAG, "Initing view for id " + index);
                    // Overwrites whatever view the slot held before.
                    view = new XvidPlayerView(this.activity, (WebView) webView.getView());
                    players[index] = view;
                    final String jsonOptions = args.getString(1);
                    final String url = args.getString(2);
                    view.init(callbackContext, jsonOptions, url);

                    // `NO_RESULT` with `keepCallback` leaves the JavaScript callback open, so the
                    // view given the same callback in `init` can send later results through it.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    pluginResult.setKeepCallback(true); // Keep callback
                    callbackContext.sendPluginResult(pluginResult);

                    break;
                case "play":
                    String playUrl = args.getString(1);

                    // The position comes through `getInt`, so a fractional value such as 12.7
                    // becomes 12. A missing or non-numeric value falls back to 0.
                    double seconds = 0;
                    try {
                        seconds = args.getInt(2);
                    } catch (Exception ex) {
                        seconds = 0.0;
                    }

                    Log.d(TAG, "In Play command with position " + seconds);
                    view.play(callbackContext, playUrl, seconds);
                    PluginResult playResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    playResult.setKeepCallback(true); // Keep callback
                    callbackContext.sendPluginResult(playResult);
                    break;
                case "start":
                    // Calls `play` with an empty URL and position 0.0, the same arguments `play`
                    // receives when its optional position is missing.
                    view.play(callbackContext, "", 0.0);
                    PluginResult startResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    startResult.setKeepCallback(true); // Keep callback
                    callbackContext.sendPluginResult(startResult);
                    break;
                case "setUrl":
                    String newUrl = args.getString(1);
                    view.setUrl(callbackContext, newUrl);
                    break;
                case "stop":
                    view.stop();
                    break;
                case "checkFile":
                    String filePath = args.getString(1);
                    filePath = filePath.replace("file://", "");
                    filePath = filePath.replace("//", "/");
                    File checkedFile = new File(filePath);
                    // Replies with the string "0" when the file exists and "-1" when it doesn't.
                    // Both go through `success`.
                    int fileStatus = 0;
                    if (checkedFile != null && !checkedFile.exists()) {
                        Log.d(TAG, "File does not exist: " + filePath);
                        fileStatus = -1;
                    }
                    callbackContext.success(Integer.valueOf(fileStatus).toString());
                    break;
                case "redraw":
                    String jsonSize = args.getString(1);
                    boolean sizeAndPositionOnly = args.getBoolean(2);
                    view.redraw(jsonSize, sizeAndPositionOnly);
                    break;
                case "setVolume":
                    double volume = args.getDouble(1);
                    // Replies with the value the view returns, not the value requested, formatted
                    // as a double string.
                    callbackContext.success(Double.valueOf(view.setVolume(volume)).toString());
                    break;
                case "getVolume":
                    callbackContext.success(Double.valueOf(view.getVolume()).toString());
                    break;
                case "show":
                    view.show();
                    break;
                case "hide":
                    view.hide();
                    break;
                case "getDuration":
                    callbackContext.success(Double.valueOf(view.getDuration()).toString());
                    break;
                case "getCurrentTime":
                    callbackContext.success(Double.valueOf(view.getCurrentPosition()).toString());
                    break;
                case "getImportStatus":
                    // Sends whatever progress text the scan last wrote, or the initial text if no
                    // scan has run.
                    callbackContextImportStatus.success(importStatus);
                    break;
                case "extractThumbnail":
                    // Writes the shared static `path`, which `getVideos` and `renameVideo` also
                    // overwrite.
                    path = args.getString(1);
                    File thumbnailFileIn = new File(path);
                    int fileid = args.getInt(2);
                    // The output name depends only on the caller's file id: id 7 gives
                    // `<filesDir>/xvid_thumbnail_7.png`. Repeated calls with the same id therefore
                    // write to the same file.
                    String thumbnailpath = context.getFilesDir() + "/xvid_thumbnail_" + fileid + ".png";
                    Log.d(TAG, "Thumbnail path is " + thumbnailpath + " for " + thumbnailFileIn.getAbsolutePath());
                    try {
                        IjkVideoView ijkView = new IjkVideoView(context);
                        ijkView.setVideoPath(thumbnailFileIn.getAbsolutePath());
                        ijkView.seekTo(1); // go to first frame
                        // Get a bitmap of the first frame
                        Bitmap bmp = ijkView.getRenderedView().getBitmap();
                        if (bmp != null) {
                            try {
                                File thumbnailFile = new File(thumbnailpath);
                                // An existing file is reused, and opening the stream truncates it
                                // before the PNG is written.
                                if (!thumbnailFile.exists()) {
                                    thumbnailFile.createNewFile();
                                }
                                FileOutputStream out = new FileOutputStream(thumbnailFile);
                                // Compress the bitmap and save in png format
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                // There was an error creating the image
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "Null thumbnail bitmap returned for " + path);
                        }
                    } catch (Exception ex) {
                        // Any exception while setting up the player or capturing the frame makes
                        // the reply an empty string. A null bitmap instead replies with the
                        // unchanged path, whether or not a file exists there.
                        thumbnailpath = "";
                        Log.w(TAG, "Exception obj: " + ex);
                    }
                    callbackContext.success(thumbnailpath);
                    break;
                case "seekTo":
                    int position = args.getInt(1);
                    view.seekTo(position);
                    break;
                case "showVolumeControls":
                    view.showVolumeControls();
                    break;
                case "getVideos":
                    // An empty path means no path filter. A missing or non-integer third argument
                    // becomes 0, which means no id filter.
                    path = args.getString(1);
                    int lastFileId = 0;
                    try {
                        lastFileId = args.getInt(2);
                    } catch (Exception ex) {
                        lastFileId = 0;
                    }
                    Log.d(TAG, "Calling getVideos with path " + path + " lastFileId " + lastFileId);
                    // Returns at once. The video list arrives later on `this.callbackContext` from
                    // a pool thread.
                    getVideos(activity, context, path, lastFileId);
                    break;
                case "destroy":
                    Log.d(TAG, "Calling view destroy");
                    // After `destroy` the slot is empty, so any per-view action on this index
                    // returns false until `init` runs again.
                    view.destroy();
                    players[index] = null;
                    break;
                case "deleteVideo":
                    int fileId = args.getInt(1);
                    // Both `deleteVideo` and `renameVideo` answer synchronously through
                    // `this.callbackContext`.
                    deleteVideo(fileId);
                    break;
                case "renameVideo":
                    path = args.getString(1);
                    String newName = args.getString(2);
                    renameVideo(path, newName);
                    break;
                default:
                    Log.w(TAG, "XvidPlayer: Invalid Action " + action);
                    ret = false;
            }
        } catch (Exception ex) {
            String text = this.getStackTrace(ex);
            Log.w(TAG, "Exception in XvidPlayer:execute() " + text);
            Log.w(TAG, "Exception obj: " + ex);
            ret = false;
        }

        return ret;
    }

    /**
     * Prints the trace into an in-memory writer and returns it as one string for logging.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);

        return sw.getBuffer().toString();
    }

    /**
     * Hands the scan to Cordova's thread pool so the MediaStore queries and thumbnail generation
     * run off the calling thread. The arguments are captured as finals.
     */
    public void getVideos(final Activity activity, final Context context, final String path, final int lastFileId) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                XvidPlayer.this._getVideos(activity, context, path, lastFileId);
            }
        });
    }

    /**
     * Example: 1536 with si false gives unit 1024, exp 1 and prefix "Ki", so 1536/1024 produces
     * "1.5 KiB". With si true the result is "1.5 kB". Values below the unit stay in plain bytes,
     * such as "999 B". `String.format` uses the default locale, so the decimal separator can vary.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        final String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            // The exponent is the floor of log base unit of bytes, which is the largest power of
            // the unit that fits. For 1536 and unit 1024, the log ratio is about 1.06, so exp is
            // 1.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }

    private static long getFileSize(String file_name) {
        File f = new File(file_name);

        return _getFileSize(f);
    }

    /**
     * Recursion sums every file below a directory. For a plain file `length()` is used, and it
     * gives 0 when the file is missing.
     */
    private static long _getFileSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += _getFileSize(file);
            }
        } else {
            size = f.length();
        }

        return size;
    }

    /**
     * Opens, appends one line and closes the file on every call. Each line is prefixed with a
     * timestamp and the calling thread's priority. Creation and write failures are only logged, so
     * logging never stops the caller. Pool threads call this concurrently during a scan.
     */
    public static void appendLog(String text) {
        File logFile = new File("/sdcard/xvidlog.txt");
        int tpriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.d("xvidapp", "Got exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        try {
            // A fixed US locale keeps the digits and separators the same on every device.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss:SSS", Locale.US);
            Date now = new Date();
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(formatter.format(now) + ":" + tpriority + ":: " + text);
            buf.newLine();
            buf.close();
            Log.d("xvidapp", "in append log 4 " + formatter.format(now) + ":: " + text);
        } catch (IOException e) {
            Log.d("xvidapp", "Got exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks for a thumbnail in three places, in order: the external MediaStore thumbnail table,
     * the internal one, and the app's own thumbnails directory. When none has a file, it generates
     * one synchronously in that directory. It returns a path, or an empty string only when
     * generation returns an empty string.
     */
    public static String getThumbnail(String id, String path)
    {
        String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA };
        String[] mediaColumns = { MediaStore.Video.Media._ID };
        String appRoot = activity.getFilesDir().toString();
        String thumbnailDirectory = appRoot + "/thumbnails/";
        String thumbnail = "";
        Cursor thumbCursor = null;

        appendLog("id " + id + ": Querying external uri thumbnail store");
        thumbCursor = context.getContentResolver().query(
            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
            MediaStore.Video.Thumbnails.VIDEO_ID + " = "
                    + id, null, null);

        // `moveToFirst` is false when no row matches. Only the first row's path is used.
        if (thumbCursor.moveToFirst()) {
            thumbnail = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            appendLog("id " + id + ": Found external uri thumbnail " + thumbnail);
        }
        if (thumbCursor != null) {
            thumbCursor.close();
        }
        boolean found_thumbnail = false;
        // A stored path whose file no longer exists counts as not found.
        if (!thumbnail.isEmpty()) {
            appendLog("id " + id + ": external thumbnailPath " + thumbnail + " is not empty");
            File thumbFile = new File(thumbnail);
            if (thumbFile.exists()) {
                appendLog("id " + id + ": external thumbnailPath " + thumbnail + " exists");
                found_thumbnail = true;
            }
        }
        // The internal table is queried only when the external one gave no existing file. A stale
        // external path stays in `thumbnail` unless an internal row replaces it.
        if (!found_thumbnail) {
            appendLog("id " + id + ": Querying internal uri thumbnail store");
            thumbCursor = context.getContentResolver().query(
                    MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI, thumbColumns,
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = "
                            + id, null, null);
            if (thumbCursor.moveToFirst()) {
                thumbnail = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                appendLog("id " + id + ": Found internal uri thumbnail " + thumbnail);
            }
            if (thumbCursor != null) {
                thumbCursor.close();
            }
            if (!thumbnail.isEmpty()) {
                appendLog("id " + id + ": internal thumbnailPath " + thumbnail + " is not empty");
                File thumbFile = new File(thumbnail);
                if (thumbFile.exists()) {
                    appendLog("id " + id + ": int thumbnailPath " + thumbnail + " exists");
                    found_thumbnail = true;
                }
            }
        }
        if (!found_thumbnail) {
            // `mkdir` creates only the last level, which is enough because `getFilesDir()` already
            // exists. Id "42" maps to `<filesDir>/thumbnails/42.jpg`.
            File newdir = new File(thumbnailDirectory);
            newdir.mkdir();
            thumbnail = thumbnailDirectory + id + ".jpg";
            appendLog("id " + id + ", thumbnail path is " + thumbnail + " for " + path);
            File thumbFile = new File(thumbnail);
            // A file left from an earlier run is returned as it is, without any check of its
            // content.
            if (!thumbFile.exists()) {
                thumbnail = createThumbnail(id, path, thumbnail);
                if (thumbnail.isEmpty()) {
                    appendLog("id " + id + ": no thumbnail found for video finally :(");
                }
            }
        }

        return thumbnail;
    }

    /**
     * Builds a `MICRO_KIND` bitmap and writes it as JPEG at quality 100. Write errors are only
     * printed, so a non-null bitmap always returns the given path. A null bitmap returns an empty
     * string.
     */
    public static String createThumbnail(String id, String path, String thumbnail) {
	    appendLog("No system thumbnail, regenerating ... id " + id + " filePath " + path + " thumbnailPath " + thumbnail);

		Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
		if (bmp != null) {
		    appendLog("id " + id + "Creating thumbnail in " + thumbnail);
			try {
				File thumbnailFile = new File(thumbnail);
				FileOutputStream out = new FileOutputStream(thumbnailFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			appendLog("id " + id + " Created thumbnail in " + thumbnail);
		} else {
		    appendLog("id " + id + " Null thumbnail bitmap returned for " + path);
			thumbnail = "";
		}

		return thumbnail;
	}

    /**
     * Carries one video's arguments so that `createThumbnail` can run as an executor task. The
     * result is the path or empty string that `createThumbnail` returns.
     */
    public static class ThumbnailCallable implements Callable<String> {
		public String id;
		public String filePath;
		public String thumbnailPath;

		public ThumbnailCallable(String _id, String _path, String _thumbnail) {
			this.id = _id;
			this.filePath = _path;
			this.thumbnailPath = _thumbnail;
			XvidPlayer.appendLog("ThumbnailCallable constructor: " + _id + " filePath " + _path + " thumbnailPath " + _thumbnail);
		}

		public String call() throws Exception {
			long threadId = Thread.currentThread().getId();

			XvidPlayer.appendLog("ThumbnailCallable call() tid:" + threadId + " id^: " + this.id + ":: filePath " + this.filePath + " thumbnailPath " + this.thumbnailPath);
			String t_path = createThumbnail(this.id, this.filePath, this.thumbnailPath);
			XvidPlayer.appendLog("ThumbnailCallable call() tid:" + threadId + " id$: " + this.id + ":: filePath " + this.filePath + " thumbnailPath " + this.thumbnailPath + " returning " + t_path);

			return t_path;
		}
	}

    /**
     * Only ids whose synchronous attempt came back empty reach this method. While the queue has
     * room, 2 threads run. More threads, up to 16, are added only once 2000 tasks are waiting. A
     * submit beyond that is rejected with an exception. Results are written into the matching
     * `VideoFileModel` of `videoMap`.
     */
    public static void createThumbnails(TreeMap<String,VideoFileModel> videoMap, TreeMap<String,String> videoIdPathMap) {
		ThreadPoolExecutor executor =
				new ThreadPoolExecutor(2, 16, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2000));
		TreeMap<String, Future<String>> taskMap = new TreeMap<String, Future<String>>();
        String appRoot = activity.getFilesDir().toString();
        String thumbnailDirectory = appRoot + "/thumbnails/";

		appendLog("Creating executor tasks");
		for (Map.Entry<String, String> videoEntry : videoIdPathMap.entrySet()) {
			String id = videoEntry.getKey();
			String path = videoEntry.getValue();
			// The directory already ends in "/", so the doubled slash names the same file
			// `getThumbnail` uses.
			String thumbnail = thumbnailDirectory + "/" + id + ".jpg";

			appendLog("createThumbnail for " + id + " => " + path);
			ThumbnailCallable tc = new ThumbnailCallable(id, path, thumbnail);
			Future<String> ft = executor.submit(tc);
			taskMap.put(id, ft);
		}

		boolean areWeDoneYet = false;
		Integer total = taskMap.size();
		Integer no_changes = Integer.valueOf(0);
		Integer last_num = Integer.valueOf(0);
		Integer num;
		Integer sleep_ms = Integer.valueOf(25);
		Integer iteration = Integer.valueOf(0);
		final Integer NO_CHANGES_THRESHOLD = 400;

		// Polls the count of unfinished tasks, computed as total minus completed. The loop ends
		// when the count reaches 0, or after 400 consecutive polls show no change. Any finished
		// task resets the streak. Example: with 3 tasks, the first poll sees 3 against 0, resets
		// the streak and sleeps. Afterwards, each further 10 s with no task finishing ends the
		// wait.
		while (!areWeDoneYet) {
			num = Integer.valueOf(total - (int) executor.getCompletedTaskCount());
			iteration = iteration + 1;
			appendLog("Iteration " + iteration + ": remaining " + num + " lastRemaining " + last_num + " total " + total );

			if (num == 0) {
				// nothing left, so we are done
				appendLog("Nothing remaining, done");
				areWeDoneYet = true;
			} else if (num == last_num) {
				no_changes++;
				if (no_changes >= NO_CHANGES_THRESHOLD) {
					// Give up once no task has finished for 10 s (400 sleeps of 25 ms)
					appendLog("No changes for " + no_changes + " timing out");
					areWeDoneYet = true;
				} else {
					try {
						Thread.sleep(sleep_ms);
					} catch (Exception ex) {
						appendLog("Error in sleep :" + ex.getMessage());
					}
				}
			} else {
				no_changes = Integer.valueOf(0);
				try {
					Thread.sleep(sleep_ms);
				} catch (Exception ex) {
					appendLog("Error in sleep :" + ex.getMessage());
				}
			}
			last_num = num;
		}
		appendLog("Setting thumbnails");
		// Only finished futures are read. Unfinished ones are not cancelled and keep running after
		// this method returns. Their models keep the empty thumbnail set when the video was
		// scanned.
		for (Map.Entry<String, Future<String>> taskEntry : taskMap.entrySet()) {
			String id = "", path = "";
			id = taskEntry.getKey();
			Future<String> ft = taskEntry.getValue();
			if (ft.isDone()) {
				try {
					// `isDone` is already true, so the 1 ns timeout never waits. If `call` threw,
					// `get` throws. The error is logged and the model gets an empty thumbnail
					// path.
					path = ft.get(1, TimeUnit.NANOSECONDS);
				} catch (Exception ex) {
					appendLog("Error in sleep :" + ex.getMessage());
				}
				// Never null, because `_getVideos` puts each id into `videoIdPathMap` and
				// `videoMap` in the same loop pass.
				VideoFileModel vfm = videoMap.get(id);
				vfm.setThumbnail(path);
				appendLog("Setting thumbnail path for " + id + " to " + path);
			} else {
				appendLog("Thumbnail not computed for " + id);
			}
		}
	}

    /**
     * Queries the internal video table, then the external one, with the same filter. It builds one
     * model per row, keyed by id string, and retries missing thumbnails concurrently. Finally it
     * replies with `{"videos":[...]}`. Keys are strings, so the list is ordered lexicographically
     * by id: "10" comes before "9".
     */
    public void _getVideos(Activity activity, Context context, String path, int lastFileId) {
        String appRoot = activity.getFilesDir().toString();
        long numVideos = 0;

        appendLog("In start of _getVideos with appRoot " + appRoot);
        // Only the "videos" key is ever added to this map.
        Map<String, ArrayList<VideoFileModel>> videoFolderMap = new TreeMap<String, ArrayList<VideoFileModel>>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String,String> videoIdPathMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String,VideoFileModel> videoMap = new TreeMap<String, VideoFileModel>(String.CASE_INSENSITIVE_ORDER);
        videoFolderMap.clear();

        appendLog("getExternalStorageDirectory returns file://" + Environment.getExternalStorageDirectory());
        appendLog("INTERNAL_CONTENT_URI is " + MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString());
        appendLog("EXTERNAL_CONTENT_URI is " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());

        ArrayList<Uri> uris = new ArrayList<Uri> ();
        uris.add(MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        Cursor cursor;

        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE
        };

        String searchQuery = "";
        String[] selectionArgs = null;
        // The path is bound as an argument, while `lastFileId` is written into the selection as a
        // number. With path "/sdcard/a.mp4" and id 5 the selection is "_data = ? AND _id > 5",
        // with args ["/sdcard/a.mp4"]. With neither set, the selection is empty.
        if (path.length() != 0) {
            searchQuery = MediaStore.Video.Media.DATA + " = ?";
            selectionArgs = new String[]{path};
        }
        if (lastFileId > 0) {
            if (searchQuery != "") {
                searchQuery += " AND ";
            }
            searchQuery += MediaStore.Video.Media._ID + " > " + lastFileId;
        }
        // Each table is sorted by upper-cased display name. That order is lost once rows go into
        // `videoMap`.
        for (int ui = 0; ui < uris.size(); ++ui) {
            Uri uri = uris.get(ui);
            cursor = context.getContentResolver().query(
                    uri,        // Uri
                    projection,
                    searchQuery,            // Selection
                    selectionArgs,
                    "upper(" + MediaStore.Video.Media.DISPLAY_NAME + ") ASC");

            // The column indexes are resolved once per cursor rather than for every row.
            int columnIndexVideoName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int columnIndexFolderName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int columnDuration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int columnResolution = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int columnLatitude = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
            int columnLongitude = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
            int columnDateTaken = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);

            while (cursor.moveToNext()) {
                String folderName = cursor.getString(columnIndexFolderName);
                String videoName = cursor.getString(columnIndexVideoName);
                String videoPath = cursor.getString(columnIndexData);
                int duration = cursor.getInt(columnDuration);
                String resolution = cursor.getString(columnResolution);
                int id = cursor.getInt(columnId);
                String latitude = cursor.getString(columnLatitude);
                String longitude = cursor.getString(columnLongitude);
                String dateTaken = cursor.getString(columnDateTaken);
                appendLog("id " + id + ": Processing " + videoName);

                numVideos++;
                // Written for every row, so `getImportStatus` can report progress while this loop
                // runs.
                importStatus = "Videos processed: " + numVideos + " of " + cursor.getCount();
                // Runs synchronously for every row and may itself generate a thumbnail file before
                // the next row is read.
                String thumbnail = getThumbnail(Integer.toString(id), videoPath);
                appendLog("id " + id + ": Folder is " + folderName + ", file is " + videoName + ", fileData is " + videoPath);
                appendLog("id " + id + ": Duration " + duration + " , resolution " + resolution + " , thumbnail path " + thumbnail);

                long fileSize = getFileSize(videoPath);

                // The table URI is stored so the model records which table the row came from.
                VideoFileModel videoModel = new VideoFileModel(videoName, folderName, videoPath, duration, resolution, id, thumbnail, fileSize, latitude, longitude, dateTaken, uri.toString(), 0, 0 ,0);

                // An empty result queues this id for the concurrent retry below.
                if (thumbnail.isEmpty()) {
                    videoIdPathMap.put(Integer.toString(id), videoPath);
                }
                // An id that appears in both tables keeps only the later, external row.
                videoMap.put(Integer.toString(id), videoModel);
            }

            cursor.close();
        }
        if (videoIdPathMap.size() > 0) {
            appendLog("Creating thumbnails concurrently");
            createThumbnails(videoMap, videoIdPathMap);
            appendLog("Done creating thumbnails concurrently");
        }

        ArrayList<VideoFileModel> listOfVideos = new ArrayList<VideoFileModel>(videoMap.values());
        videoFolderMap.put("videos", listOfVideos);
        Gson gsonObj = new Gson();
        try {
            // Gson serialises the map to a string, which is parsed into a `JSONObject` so the
            // callback sends an object. The reply goes to whatever `callbackContext` holds now,
            // which a later `execute` call may have replaced during the scan.
            callbackContext.success(new JSONObject(gsonObj.toJson(videoFolderMap)));
        } catch (Exception ex) {
            String text = this.getStackTrace(ex);
            Log.w(TAG, "Exception in _getVideos " + text);
            Log.w(TAG, "Exception obj: " + ex);
        }
    }

    /**
     * Deletes by id from the external video table only. It answers OK if at least one row was
     * removed and ERROR otherwise, closing the callback in both cases.
     */
    public void deleteVideo(int fileId) {
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri videoUri = ContentUris.withAppendedId(contentUri, fileId);

        int rowsDeleted = activity.getContentResolver().delete(videoUri, null, null);
        String uriPath = videoUri.getEncodedPath();
        if (rowsDeleted == 0) {
            Log.e(TAG, "Could not delete " + uriPath);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            pluginResult.setKeepCallback(false); // Don't keep callback
            callbackContext.sendPluginResult(pluginResult);
        } else {
            Log.d(TAG, "Deleted " + uriPath);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false); // Don't keep callback
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Renames the file with `File.renameTo`. On success it drops the old MediaStore row by path
     * and asks the scanner to add the new file, then answers OK. On failure it answers ERROR. The
     * callback is closed either way.
     */
    public void renameVideo(String fileName, String newFileName) {
        Log.i(TAG, "In renameVideo for " + fileName + " to " + newFileName);
        File oldFile = new File(fileName);
        File newFile = new File(newFileName);
        Log.i(TAG, "From: " + oldFile.toString() + ", To: " + newFile.toString());
        boolean success = oldFile.renameTo(newFile);
        if (success) {
            removeMedia(oldFile);
            addMedia(newFile);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false); // Don't keep callback
            callbackContext.sendPluginResult(pluginResult);
        } else {
            Log.w(TAG, "Error renaming file " + fileName + " to " + newFileName);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            pluginResult.setKeepCallback(false); // Don't keep callback
            callbackContext.sendPluginResult(pluginResult);
        }
        // Runs after either outcome, asking for a scan of the external storage root.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
    }

    // Remove a file's entry from the external video MediaStore table.
    private static void removeMedia(File file) {
        activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?",
                new String[]{file.getAbsolutePath()});
    }

    /*
     * Ask the media scanner to add a file to the MediaStore.
     */
    public static void addMedia(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // A file URI built from the file, so the scanner receives its path.
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }
}
