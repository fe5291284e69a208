/*
 * Stand-in for the device's media scanner (MediaScannerConnection.scanFile), as a Robolectric
 * shadow registered in robolectric.properties: each scanned file becomes a video row of the media
 * library (MediaLibraryProvider), and the listener then gets the row's uri, later on the main
 * looper as the device calls back later.
 */
package com.zalnovo.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
  @Implementation
  protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
      final MediaScannerConnection.OnScanCompletedListener callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (String path : paths) {
          File file = new File(path);
          // mimeTypes is ignored here, and every path becomes a video row holding only path, name
          // and folder. The device's scanner instead reads each file's own type and metadata, such
          // as duration.
          ContentValues values = new ContentValues();
          values.put(MediaStore.Video.Media.DATA, path);
          values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
          values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
          Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
          if (callback != null) {
            callback.onScanCompleted(path, uri);
          }
        }
      }
    });
  }
}
