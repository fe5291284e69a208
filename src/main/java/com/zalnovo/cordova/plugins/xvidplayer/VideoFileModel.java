/*
 * Holds a video file's metadata and derives display values from it. The constructor splits the
 * title at its last dot into an extension and a bare name. It also formats the millisecond
 * duration as text. The getDuration accessor returns that formatted text rather than the raw
 * number, and there is no setter for height, width or rotation.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

public class VideoFileModel {
  private String folder, title, type, path, resolution, thumbnail, dateTaken, latitude,
      longitude, baseUrl;
  private int height, width, rotation, duration, fileId;
  private String friendlyDuration, friendlyTitle;
  private long size;

  /**
   * Splits milliseconds into hours, minutes and seconds, rounding leftover milliseconds up to a
   * whole second, and drops zero parts. For example, 3725400 gives 1h (remainder 125400), then 2m
   * (remainder 5400), then ceil(5.4) = 6s, so the result is "1h 2m 6s". A value of 0 leaves every
   * part at zero, so "-1s" is returned.
   */
  private String _friendlyDuration(int milliseconds) {
    long seconds = 0;
    long mins = 0;
    long hours = 0;
    long day = 0;
    long duration = milliseconds;

    seconds = 1000;
    mins = seconds * 60;
    hours = mins * 60;
    day = hours * 24;

    long elapsedDays = duration / day;
    duration = duration % day;

    long elapsedHours = duration / hours;
    duration = duration % hours;

    long elapsedMinutes = duration / mins;
    duration = duration % mins;

    // Rounding up means 1 ms reports as "1s" rather than vanishing.
    long elapsedSeconds = (long) Math.ceil(1.0 * duration / seconds);

    String friendly = "";

    if (elapsedHours > 0) {
      friendly += elapsedHours + "h" + " ";
    }
    if (elapsedMinutes > 0) {
      friendly += elapsedMinutes + "m" + " ";
    }
    if (elapsedSeconds > 0) {
      friendly += elapsedSeconds + "s" + " ";
    }
    if (friendly == "") {
      friendly = "-1s";
    }
    return friendly.trim();
  }

  public String getLatitude() {
    return latitude;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getLongitude() {
    return longitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getDateTaken() {
    return dateTaken;
  }

  public void setDateTaken(String dateTaken) {
    this.dateTaken = dateTaken;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public String getFolder() {
    return folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getResolution() {
    return resolution;
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }

  /**
   * Recomputes the text from the stored int on each call, so a later setDuration is reflected here
   * but not in the cached friendlyDuration field.
   */
  public String getDuration() {
    return _friendlyDuration(duration);
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public int getFileId() {
    return fileId;
  }

  public void setFileId(int fileId) {
    this.fileId = fileId;
  }

  public long getFileSize() {
    return size;
  }

  public void setFileSize(long size) {
    this.size = size;
  }

  public int getHeight() {
    return this.height;
  }

  public int getWidth() {
    return this.width;
  }

  public int getRotation() {
    return rotation;
  }

  public VideoFileModel(String title, String folder, String path, int duration, String resolution,
      int fileId, String thumbnail, long size, String latitude,
      String longitude, String dateTaken, String baseUrl, int height, int width, int rotation) {
    this.folder = folder;
    this.path = path;
    this.duration = duration;
    this.resolution = resolution;
    this.fileId = fileId;
    this.thumbnail = thumbnail;
    // This must come after duration is assigned, because getDuration reads that field.
    this.friendlyDuration = getDuration();
    this.size = size;
    this.title = title;
    try {
      // For "clip.mp4" this gives "mp4". A title with no dot makes lastIndexOf return -1, so
      // substring(0) yields the whole title. A null title throws, and the type becomes "".
      this.type = title.substring(title.lastIndexOf('.') + 1);
    } catch (Exception e) {
      this.type = "";
    }

    try {
      // With no dot, substring(0, -1) throws, and the bare name falls back to the full title. A
      // null title leaves it null.
      this.friendlyTitle = title.substring(0, title.lastIndexOf('.'));
    } catch (Exception e) {
      this.friendlyTitle = title;
    }
    this.latitude = latitude;
    this.longitude = longitude;
    this.dateTaken = dateTaken;
    this.baseUrl = baseUrl;
    this.height = height;
    this.width = width;
    this.rotation = rotation;
  }
}
