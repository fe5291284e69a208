/*
 * Stand-in for the device's media library (the MediaStore content provider, authority "media"),
 * which Robolectric does not provide. Backed by an in-memory SQLite database with the columns the
 * plugins read and write. Installed by the example host and the tests with
 * Robolectric.setupContentProvider(MediaLibraryProvider.class, "media").
 * Uris: content://media/{internal,external}/{video,images}/{media,thumbnails}[/id]; video and
 * image rows of a volume share one table, told apart by media_type, as on the device.
 */
package com.zalnovo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibraryProvider extends ContentProvider {
  private static final String[] VOLUMES = {"internal", "external"};
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    // The database name is null, so this library lives in memory and starts empty with each new
    // provider, unlike the device's media library, which persists.
    helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String volume : VOLUMES) {
          db.execSQL("CREATE TABLE " + volume + "_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
              + " _display_name TEXT, bucket_display_name TEXT, duration INTEGER, resolution TEXT,"
              + " datetaken TEXT, latitude TEXT, longitude TEXT, media_type INTEGER)");
          db.execSQL("CREATE TABLE " + volume + "_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " _data TEXT, video_id INTEGER)");
        }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  private static boolean isThumbnails(Uri uri) {
    return "thumbnails".equals(uri.getPathSegments().get(2));
  }

  /** The table of a uri: its volume and whether it names thumbnails. */
  private static String table(Uri uri) {
    return uri.getPathSegments().get(0) + (isThumbnails(uri) ? "_thumbnails" : "_files");
  }

  /** The media_type of a uri's rows, as the device's files table has it: 1 images, 3 video. */
  private static int mediaType(Uri uri) {
    return "images".equals(uri.getPathSegments().get(1)) ? 1 : 3;
  }

  /** The selection, narrowed to the uri's media type and to the row id when the uri ends in one. */
  private static String where(Uri uri, String selection) {
    String narrow = isThumbnails(uri) ? "1" : "media_type = ?";
    if (uri.getPathSegments().size() >= 4) {
      narrow += " AND _id = ?";
    }
    return selection == null || selection.isEmpty() ? narrow : "(" + selection + ") AND " + narrow;
  }

  /** The selection's own arguments, then the narrowing's: the media type, and the row id if any. */
  private static String[] whereArgs(Uri uri, String[] selectionArgs) {
    List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
    if (!isThumbnails(uri)) {
      args.add(String.valueOf(mediaType(uri)));
    }
    if (uri.getPathSegments().size() >= 4) {
      args.add(String.valueOf(ContentUris.parseId(uri)));
    }
    return args.toArray(new String[0]);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null,
        null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (!isThumbnails(uri)) {
      values.put("media_type", mediaType(uri));
    }
    long id = helper.getWritableDatabase().insert(table(uri), null, values);
    return id < 0 ? null : ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, whereas the device's media provider answers these uris with a MIME type.
    return null;
  }
}
