package com.eldevio.masterkicauburungoffline;

/**
 * The audio cache as AudioCacheService and AudioCacheMap offer it: one CacheItem per remote uri,
 * with its status, target path and done flag.
 */
public interface PlaylistLoader {

  /**
   * isCached is false for a uri whose status is ERROR, as the service tests check, so it is not
   * the same as having an entry.
   */
  boolean contains(String fromUri);

  boolean isCached(String fromUri);

  CacheItem getItem(String fromUri);

  CacheItem.CacheState getStatus(String fromUri);

  String getTargetPath(String fromUri);

  String getDisplayName(String fromUri);

  String getDirectory();

  String createPath(String fromUri);

  void setListener(PlaylistLoader.Listener listener);

  void setProgress(String fromUri, int progress);

  void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

  void setStatus(String fromUri, CacheItem.CacheState status);

  void setPath(String fromUri, String path);

  void setDone(String fromUri, boolean done);

  /**
   * Called with the uri and its new status; setListener takes a single listener.
   */
  interface Listener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
  }
}
