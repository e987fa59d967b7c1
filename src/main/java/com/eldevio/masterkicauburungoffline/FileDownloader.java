/*
 * Requests are handled one at a time, in arrival order, on the IntentService's worker thread,
 * while onStartCommand runs on the main thread for every request, including cancels. The two
 * threads share only cancelUri: the main thread sets it and the copy loop checks it after each
 * buffer. Each broadcast echoes FROM_URI, TO_PATH and AUTOPLAY, so receivers can match it to their
 * request.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request for the uri being downloaded
 * stops the transfer at once. The data goes to TO_PATH.part first, so only a whole file ever
 * stands at TO_PATH.
 */
public class FileDownloader extends IntentService {

  /**
   * Volatile because it is written on the main thread and read by the worker thread's copy loop.
   */
  private volatile String cancelUri;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here, not in the queue, which is busy with the download to be cancelled.
    if ((intent != null) && "com.eldevio.masterkicauburungoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
    }
    // The CANCEL intent is still queued, and onHandleIntent drops it at once when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ("com.eldevio.masterkicauburungoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
    final String fromUri  = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
    final String toPath   = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH");
    final String accept   = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ACCEPT_HEADER");
    final boolean autoplay  = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
    final boolean overwrite = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.extra.OVERWRITE", false);
    final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.eldevio.masterkicauburungoffline.extra.UNACCEPTABLE_MIME_TYPES");
    final File file = new File(toPath);
    final File part = new File(toPath + ".part");
    // A cancel that arrived before this request started is dropped here, so only a cancel sent
    // during this transfer can stop it.
    cancelUri = null;
    // Without OVERWRITE a file already at the target path is kept and reported as downloaded.
    if (overwrite || !file.exists()) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        if (accept != null) connection.setRequestProperty("Accept", accept);
        final int code = connection.getResponseCode();
        // Any status outside 200..299, such as 304 or 404, goes to the catch below, which deletes
        // the part file and broadcasts ERROR with this message.
        if ((code < 200) || (code > 299)) throw new Exception("HTTP " + code + " for " + fromUri);
        final String type = connection.getContentType();
        // Only the media type is compared, lower-cased without parameters: "Audio/MPEG; charset=x"
        // becomes "audio/mpeg", and a missing header becomes "".
        final String mime = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
        if ((unacceptables != null) && unacceptables.contains(mime)) throw new Exception("Unacceptable type " + mime + " for " + fromUri);
        send("DOWNLOADING", fromUri, toPath, autoplay, null);
        final InputStream in = connection.getInputStream();
        final OutputStream out = new FileOutputStream(part);
        try {
          final byte[] buffer = new byte[8192];
          // The cancel check runs once per buffer of up to 8192 bytes, so a cancel takes effect
          // after at most one more write.
          for (int n; (n = in.read(buffer)) > 0 && !fromUri.equals(cancelUri); ) out.write(buffer, 0, n);
        } finally { out.close(); in.close(); }
        if (fromUri.equals(cancelUri)) {
          part.delete();
          send("CANCELLED", fromUri, toPath, autoplay, null);
          return;
        }
        // renameTo reports failure by returning false instead of throwing, so the failure is
        // turned into an exception to reach the cleanup and ERROR broadcast.
        if (!part.renameTo(file)) throw new Exception("Unable to write " + toPath);
      } catch (Exception e) {
        part.delete();
        send("ERROR", fromUri, toPath, autoplay, e.getMessage());
        return;
      } finally {
        // Runs on the CANCELLED and ERROR returns as well as on success.
        if (connection != null) connection.disconnect();
      }
    }
    // Reached after a completed download, or with no request made when the file exists and
    // OVERWRITE is off.
    send("DOWNLOADED", fromUri, toPath, autoplay, null);
  }

  private void send(String what, String fromUri, String toPath, boolean autoplay, String message) {
    final Intent intent = new Intent();
    intent.setAction("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast." + what);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH", toPath);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", autoplay);
    if (message != null) intent.putExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE", message);
    sendBroadcast(intent);
  }
}
