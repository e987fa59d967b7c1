/*
 * Keeps one CacheItem per uri in a HashMap, creating entries lazily whenever a setter or the
 * parcel reader names a new uri, while readers fall back to an empty item without adding one.
 * Status setters report to the optional listener; progress, path and done changes do not. The map
 * travels between components as a Parcel and is written to disk by AudioCacheSaver straight from
 * items.
 */
package com.eldevio.masterkicauburungoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: CacheItems by uri. Setting anything on an unknown uri adds its entry;
 * every status change goes to the listener. The listener is not parcelled.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

  public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

  /**
   * Package-private so AudioCacheSaver can walk the entries directly.
   */
  final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  private PlaylistLoader.Listener listener;

  public AudioCacheMap() {
  }

  /**
   * Get-or-create, and the only place entries are added; every setter and createFromParcel go
   * through it.
   */
  private CacheItem item(final String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  @Override
  public boolean contains(final String fromUri) {
    return items.containsKey(fromUri); }

  @Override
  public boolean isCached(final String fromUri) {
    // The done flag, not the state, decides whether a track counts as cached.
    return contains(fromUri) && items.get(fromUri).done; }

  @Override
  public CacheItem getItem(final String fromUri) {
    // Unknown uris get CacheItem.empty() and are not added, unlike with the setters.
    return contains(fromUri) ? items.get(fromUri) : CacheItem.empty(); }

  @Override
  public CacheItem.CacheState getStatus(final String fromUri) {
    return getItem(fromUri).state; }

  @Override
  public String getTargetPath(final String fromUri) {
    return getItem(fromUri).path; }

  @Override
  public String getDisplayName(final String fromUri) {
    final String name = Uri.parse(fromUri).getLastPathSegment();
    return (name != null) ? name : fromUri; }

  // Downloads go to the app's own files folder, where the cache map files are kept too.
  @Override
  public String getDirectory() {
    // Only builds the path; nothing here creates the folder.
    return new File(NetworkUtils.appContext().getFilesDir(), "audio_cache").getPath(); }

  @Override
  public String createPath(final String fromUri) {
    return new File(getDirectory(), Uri.encode(fromUri)).getPath(); }

  @Override
  public void setListener(PlaylistLoader.Listener listener) {
    this.listener = listener; }

  @Override
  public void setProgress(final String fromUri, final int progress) {
    item(fromUri).progress = progress; }

  @Override
  public void setProgressStatus(final String fromUri, final int progress, final CacheItem.CacheState status) {
    // Progress is stored before setStatus so a listener that reads the item sees the new value.
    item(fromUri).progress = progress;
    setStatus(fromUri, status);
  }

  @Override
  public void setStatus(final String fromUri, final CacheItem.CacheState status) {
    item(fromUri).state = status;
    if (listener != null) listener.onStatusChanged(fromUri, status);
  }

  @Override
  public void setPath(final String fromUri, final String path) {
    item(fromUri).path = path; }

  @Override
  public void setDone(final String fromUri, final boolean done) {
    item(fromUri).done = done; }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The count comes first so createFromParcel knows how many records follow; the field order of
    // each record must match its reader.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.state.name());
      out.writeInt(item.done ? 1 : 0);
      out.writeInt(item.progress);
      out.writeString(item.path);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      final AudioCacheMap map = new AudioCacheMap();
      for (int n = in.readInt(); n > 0; n--) {
        final CacheItem item = map.item(in.readString());
        item.state    = CacheItem.CacheState.valueOf(in.readString());
        item.done     = (in.readInt() != 0);
        item.progress = in.readInt();
        item.path     = in.readString();
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
  };
}
