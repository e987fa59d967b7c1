package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map of each request to the app's file FILENAME (JSON, one object per
 * uri) and broadcasts SAVED, CANCELLED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  private volatile boolean cancelled = false;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
    final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.eldevio.masterkicauburungoffline.extra.AUDIO_CACHE");
    String result = "ERROR";
    // A missing filename or map writes nothing and broadcasts ERROR.
    if ((filename != null) && (filename.length() > 0) && (map != null)) {
      try {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
          final CacheItem item = entry.getValue();
          // These are the keys AudioCacheLoader reads back, so rename them in both places
          // together.
          json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("done", item.done)
              .put("progress", item.progress).put("path", item.path));
        }
        // A service stopped before the write leaves the old file as it was.
        if (cancelled) result = "CANCELLED";
        else {
          // MODE_PRIVATE replaces the whole file rather than appending to it.
          final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
          try { out.write(json.toString().getBytes("UTF-8")); } finally { out.close(); }
          result = "SAVED";
        }
      } catch (Exception e) {
        // Any failure here leaves the result at ERROR.
        e.printStackTrace();
      }
    }
    final Intent broadcast = new Intent();
    broadcast.setAction("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast." + result);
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
