/*
 * Runs on the IntentService worker thread: reads the named private file into memory, parses it as
 * one JSON object keyed by uri, fills a new AudioCacheMap entry by entry, then broadcasts the
 * result. onDestroy can raise a flag from another thread that stops the read and turns any outcome
 * into CANCELLED.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app's file FILENAME and broadcasts it as
 * AUDIO_CACHE with LOADED, or CANCELLED or ERROR, each with that FILENAME. A file not written yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

  /**
   * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
   * worker thread.
   */
  private volatile boolean cancelled = false;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
    final Intent broadcast = new Intent();
    String result = "ERROR";
    if ((filename != null) && (filename.length() > 0)) {
      final AudioCacheMap map = new AudioCacheMap();
      try {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        final InputStream in = openFileInput(filename);
        try {
          final byte[] buffer = new byte[8192];
          // Copies until the end of the stream, or until the service is destroyed.
          for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) text.write(buffer, 0, n);
        } finally { in.close(); }
        final JSONObject json = new JSONObject(text.toString("UTF-8"));
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
          final String uri = uris.next();
          final JSONObject o = json.getJSONObject(uri);
          // An unknown state name makes valueOf throw, which ends in ERROR; the new map has no
          // listener, so setStatus notifies no one here.
          map.setStatus(uri, CacheItem.CacheState.valueOf(o.getString("state")));
          map.setDone(uri, o.getBoolean("done"));
          map.setProgress(uri, o.getInt("progress"));
          map.setPath(uri, o.getString("path"));
        }
        result = "LOADED";
      } catch (FileNotFoundException e) {
        result = "LOADED";
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (cancelled) result = "CANCELLED";
      // Sent even after ERROR, holding any entries parsed before the failure.
      broadcast.putExtra("com.eldevio.masterkicauburungoffline.extra.AUDIO_CACHE", map);
    }
    broadcast.setAction("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }
}
