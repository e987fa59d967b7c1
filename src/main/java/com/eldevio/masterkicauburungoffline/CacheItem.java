package com.eldevio.masterkicauburungoffline;

/**
 * One entry of the audio cache: its status, whether its file has been downloaded (done), the
 * download progress and the file's target path.
 */
public class CacheItem {

  public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

  public CacheItem.CacheState state = CacheItem.CacheState.NONE;
  public boolean done;
  public int progress;
  /**
   * Starts empty, not null.
   */
  public String path = "";

  /**
   * A fresh entry: NONE, not done, progress 0, empty path.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
