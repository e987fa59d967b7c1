/*
 * Keeps a playlist's audio cache table inside an Android service and hands the slow work to other
 * services: downloads go to FileDownloader, writing the table to AudioCacheSaver, and reading it
 * back to AudioCacheLoader. Each of those services reports back by broadcast, and three inner
 * receivers registered in onCreate turn the reports into cache state changes and re-broadcast them
 * under AudioCache actions. The PlaylistLoader methods forward to the current table and return
 * empty defaults while it is null, as it is after onDestroy. Switching cache files runs in a fixed
 * order: requestCache saves the loaded file, parks the new name in pendingFile, and the saver
 * receiver starts the load once that save ends in any way.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as a PlaylistLoader by delegating to whichever table cache holds at the moment, and is
 * handed to binding clients through onBind.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

  private final Handler handler = new Handler();
  /**
   * Starts as a fresh table, is replaced wholesale by the table a LOADED broadcast carries, and is
   * set to null in onDestroy, which is why every delegate checks it for null.
   */
  private PlaylistLoader cache   = new AudioCacheMap();
  /**
   * Outside listener; the listener installed on the table first broadcasts STATUS_CHANGE and then
   * calls this one, if it is set.
   */
  private PlaylistLoader.Listener listener;
  private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
  private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
  private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Set to true when a load is started and back to false on LOADED, CANCELLED or ERROR for that
   * file.
   */
  private boolean loading;
  /**
   * Set to true when a save is started and back to false on SAVED, CANCELLED or ERROR for that
   * file.
   */
  private boolean saving;
  /**
   * Name of the file the current table came from; it stays empty until the first matching LOADED
   * arrives, and requestCache compares against it.
   */
  private String loadedFile  = "";
  /**
   * Name of the load in flight; it blocks a second request for the same name and filters out
   * loader results for other names.
   */
  private String loadingFile;
  /**
   * Name of the save in flight, used the same way as loadingFile for the saver.
   */
  private String savingFile;
  /**
   * File to load once the running save ends; an empty string means nothing is waiting.
   */
  private String pendingFile = "";

  /**
   * From Android 13 (TIRAMISU), receivers registered at run time must declare whether they are
   * exported, and RECEIVER_NOT_EXPORTED limits them to broadcasts from this app; older versions
   * take no flag.
   */
  private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(receiver, filter);
  }

  /**
   * Sends the whole table to AudioCacheSaver as a parcelable extra. It does nothing for a null or
   * empty name, a null table, or a save of the same name already running; for example two
   * SAVE_CACHE requests for "a.dat" before SAVED arrives start only one save.
   */
  private void saveCache(final String filename) {
    if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFile))) {
        final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast holds for both tables this field can hold, the initial AudioCacheMap and the
        // one cast from the LOADED extra.
        saveIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
        saving     = true;
        // savingFile is set before the service starts so the saver receiver can match the result
        // to this request.
        savingFile = filename;
        startService(saveIntent);
    };
  }

  /**
   * From here down to setDone each PlaylistLoader method forwards to cache; with no table they
   * return false, an empty item, NONE or an empty string, or do nothing.
   */
  @Override
  public final boolean contains(final String fromUri) {
    return (cache != null) ? cache.contains(fromUri) : false; }

  @Override
  public final boolean isCached(final String fromUri) {
    return (cache != null) ? cache.isCached(fromUri) : false; }

  @Override
  public final CacheItem getItem(final String fromUri) {
    return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty(); }

  @Override
  public final CacheItem.CacheState getStatus(final String fromUri) {
    return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE; }

  @Override
  public final String getTargetPath(final String fromUri) {
    return (cache != null) ? cache.getTargetPath(fromUri) : ""; }

  @Override
  public final String getDisplayName(final String fromUri) {
    return (cache != null) ? cache.getDisplayName(fromUri) : ""; }

  @Override
  public final String getDirectory() {
    return (cache != null) ? cache.getDirectory() : ""; }

  @Override
  public final String createPath(final String fromUri) {
    return (cache != null) ? cache.createPath(fromUri) : ""; }

  /**
   * Stores only the outer listener; the table's own listener is set in onCreate and again on every
   * load, and that listener calls this one.
   */
  @Override
  public final void setListener(PlaylistLoader.Listener listener) {
    this.listener = listener; }

  @Override
  public final void setProgress(final String fromUri, final int progress) {
    if (cache != null) cache.setProgress(fromUri, progress); }

  @Override
  public final void setProgressStatus(final String fromUri, final int progress, final CacheItem.CacheState status) {
    if (cache != null) cache.setProgressStatus(fromUri, progress, status); }

  @Override
  public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
    if (cache != null) cache.setStatus(fromUri, status); }

  @Override
  public final void setPath(final String fromUri, final String path) {
    if (cache != null) cache.setPath(fromUri, path); }

  @Override
  public final void setDone(final String fromUri, final boolean done) {
    if (cache != null) cache.setDone(fromUri, done); }

  /**
   * Returns true when a download was started or the file was already on disk, and false for a null
   * table, a null or empty URI, or no network. A download starts when overwrite is set, the item
   * is not cached, or its target file is missing; for example an item still marked cached whose
   * file was removed from disk is fetched again.
   */
  public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
    if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
      if ((overwrite) || (!cache.isCached(fromUri)) || (!(new File(cache.getTargetPath(fromUri))).exists())) {
        if (NetworkUtils.isOnline()) {
          // QUEUED is set before the request is sent, so the status listener reports the item
          // before the downloader's own DOWNLOADING report.
          cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
          (new File(cache.getDirectory())).mkdirs();
          // A new path from createPath replaces the old one, so the TO_PATH extra below reads the
          // path just assigned.
          cache.setPath(fromUri, cache.createPath(fromUri));
          final Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI",      fromUri);
          downloadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH",       cache.getTargetPath(fromUri));
          downloadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY",      autoplay);
          // The downloader always gets false here; the overwrite argument only decides whether a
          // download is started at all.
          downloadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.OVERWRITE",      false);

          // HTML responses (e.g. error pages) are not accepted as audio
          final ArrayList<String> unacceptables = new ArrayList<String>();
          unacceptables.add("text/html");
          downloadIntent.putStringArrayListExtra("com.eldevio.masterkicauburungoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

          startService(downloadIntent);
        }
        else{ return false; }
      }
      else {
        // The file is already present, so no download is started: the item becomes READY and
        // ALREADY_IN_CACHE is sent with its path and the caller's autoplay flag.
        cache.setStatus(fromUri, CacheItem.CacheState.READY);
        final Intent status = new Intent();
        status.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
        status.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH", cache.getTargetPath(fromUri));
        status.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", autoplay);
        sendBroadcast(status);
      }
      return true;
    }; return false;
  }

  /**
   * Sends a generic ERROR with an empty FILE extra and no message, for failures that came with no
   * text.
   */
  final void sendError() {
    final Intent intent = new Intent();
    intent.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * The status is sent as its enum constant name, for example "DOWNLOADING", under the STATUS
   * extra.
   */
  final void sendStatus(final String fromUri, final CacheItem.CacheState status) {
    final Intent intent = new Intent();
    intent.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.STATUS", status.name());
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FILE", fromUri);
    sendBroadcast(intent);
  }

  /**
   * Asks AudioCacheLoader to read filename; the table is replaced only when a LOADED result with
   * the same name arrives. It does nothing for an empty name, a null table, or a load of the same
   * name already running.
   */
  final void loadCache(final String filename) {
    if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(loadingFile))) {
        final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
        loading     = true;
        loadingFile = filename;
        startService(loadIntent);
        // Clearing pendingFile when it names this load keeps the saver receiver from starting the
        // same load a second time.
        if (filename.equals(pendingFile)) pendingFile = "";
    };
  }

  // Switches to another cache file; the loaded one is saved first and the new one is loaded afterwards.
  public final void requestCache(final String filename) {
    // Precondition: filename is non-null. With no loaded file the load starts at once; asking for
    // the file already loaded clears any pending switch. For example, with "a" loaded,
    // requestCache("b") then requestCache("a") leaves pendingFile empty, so the save of "a" still
    // runs but no load follows it.
    if (filename.length() > 0) {
      if ((loadedFile == null) || (loadedFile.length() == 0)) loadCache(filename);
      else if (!filename.equals(loadedFile)) {
        pendingFile = filename;
        // The switch finishes in AudioCacheSaverReceiver; if a save of loadedFile is already
        // running, saveCache does nothing and the result of that save starts the pending load.
        saveCache(loadedFile);
      } else pendingFile = "";
    }
  }

  /**
   * Only an item in the DOWNLOADING state is cancelled, so a QUEUED item is left alone. The item's
   * status changes only when the downloader answers with CANCELLED.
   */
  public final void cancelDownload(final String fromUri) {
    if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
      final CacheItem.CacheState status = cache.getStatus(fromUri);
      if ((status != CacheItem.CacheState.QUEUED) && (status == CacheItem.CacheState.DOWNLOADING)) {
        final Intent cancelIntent = new Intent("com.eldevio.masterkicauburungoffline.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
        startService(cancelIntent);
      }
    }
  }

  /**
   * Returns false for a null table, an empty URI, no network, or an item that is not cached.
   * Otherwise it returns true before the deletion finishes; the outcome arrives later as DELETED
   * or ERROR. An empty target path also returns true, with nothing changed.
   */
  public final boolean deleteFile(final String fromUri) {
    if ((cache == null) || (fromUri == null) || (fromUri.length() < 1)) { return false; }
    else {
      if (!NetworkUtils.isOnline()) { return false; }
      else if (!cache.isCached(fromUri)) { return false; }
      else {
        final String path = cache.getTargetPath(fromUri);
        if ((path != null) && (path.length() > 0)) {
          if ((new File(path)).exists()) {
            // The delete runs in FileDeleteTask on the path; only the callback updates the table.
            new FileDeleteTask(new FileDeleteTask.Callback() {
              @Override
              public final void onResult(boolean success) {
                if (success) {
                  // After a successful delete the item is marked not done and READY, and DELETED
                  // carries both the URI and the removed path.
                  cache.setDone(fromUri, false);
                  cache.setStatus(fromUri, CacheItem.CacheState.READY);
                  final Intent deleted = new Intent();
                  deleted.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.DELETED");
                  deleted.addCategory(Intent.CATEGORY_DEFAULT);
                  deleted.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
                  deleted.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH",  path);
                  sendBroadcast(deleted);
                }
                else
                {
                  // The failure message is built from a string resource that includes the path,
                  // and ERROR carries it along with the URI.
                  final String msg = getString(R.string.unable_to_delete_file, path);
                  final Intent error = new Intent();
                  error.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.ERROR");
                  error.addCategory(Intent.CATEGORY_DEFAULT);
                  error.putExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE", msg);
                  error.putExtra("com.eldevio.masterkicauburungoffline.extra.FILE", fromUri);
                  sendBroadcast(error);
                }
              }
            }).execute(path);
          }
          else {
            // The file is already gone, so only the item's state is reset; no DELETED broadcast is
            // sent.
            cache.setDone(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
  }

  /**
   * Used by both the saver and loader receivers when a job of theirs is cancelled.
   */
  final void sendCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Turns FileDownloader reports into table state and AudioCache broadcasts. URIs the current
   * table does not contain are ignored, for example reports about items of a table that a load has
   * since replaced.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))  {
        final String fromUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
            final String toPath = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH");
            // DOWNLOADING is set from the downloader's report, replacing the QUEUED state set in
            // download.
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            final Intent downloading = new Intent();
            downloading.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
            downloading.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
        }
      }
      if ("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
            final String toPath = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH");
            // The item is marked done before its status becomes DOWNLOADED, and the autoplay flag
            // the downloader echoes back is passed on.
            cache.setDone(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            final boolean autoplay = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
            final Intent downloaded = new Intent();
            downloaded.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", fromUri);
            downloaded.putExtra("com.eldevio.masterkicauburungoffline.extra.TO_PATH", toPath);
            downloaded.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
          // A cancel only sets the item's status; no AudioCache broadcast is sent apart from what
          // the status listener sends.
          cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
            // The item becomes ERROR. A non-empty downloader message is passed on in the FILE
            // extra; without one the generic sendError is used.
            cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
            final String msg = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
            if ((msg != null) && (msg.length() > 0)) {
              final Intent error = new Intent();
              error.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.ERROR");
              error.addCategory(Intent.CATEGORY_DEFAULT);
              error.putExtra("com.eldevio.masterkicauburungoffline.extra.FILE", msg);
              sendBroadcast(error);
            } else AudioCacheService.this.sendError();
        }
      }
    }
  }

  /**
   * All three saver outcomes end the save and then start any pending load, so a failed or
   * cancelled save still switches files. Results whose filename differs from savingFile are
   * ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFile))) {
          final Intent saved = new Intent();
          saved.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
          sendBroadcast(saved);
          saving     = false;
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            // This also clears a pending name that loadCache skipped because the same load was
            // already running.
            pendingFile = "";
          }
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFile))) {
          sendCancelled(filename);
          saving     = false;
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFile))) {
          sendError();
          saving     = false;
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Installs a freshly loaded table and ends the load; results whose filename differs from
   * loadingFile are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFile))) {
          loadedFile = filename;
          // From here on, every delegate works on the table read from the intent.
          cache      = (AudioCacheMap) intent.getParcelableExtra("com.eldevio.masterkicauburungoffline.extra.AUDIO_CACHE");
          if (filename.equals(pendingFile)) pendingFile = "";
          // The new table gets the same forwarding listener as in onCreate; without it, status
          // changes on the loaded table would not be broadcast or passed to the outside listener.
          cache.setListener(new PlaylistLoader.Listener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
              sendStatus(fromUri, status);
              if (listener != null) listener.onStatusChanged(fromUri, status);
            }
          });
          final Intent loaded = new Intent();
          loaded.setAction("com.eldevio.masterkicauburungoffline.AudioCache.broadcast.LOADED");
          loaded.addCategory(Intent.CATEGORY_DEFAULT);
          loaded.putExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME", filename);
          sendBroadcast(loaded);
          loading     = false;
          loadingFile = "";
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFile))) {
          // A cancelled or failed load leaves loadedFile and cache as they were, so the previous
          // table stays in use.
          sendCancelled(filename);
          loading     = false;
          loadingFile = "";
        }
      }
      else if ("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFile))) {
          sendError();
          loading     = false;
          loadingFile = "";
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Clients reach this service through a ServiceBinder that wraps it.
    return new ServiceBinder<>(AudioCacheService.this);
  }

  @Override
  public boolean onUnbind(Intent intent) { return true; }

  /**
   * Makes sure a usable table exists, attaches the status forwarder, and registers each receiver
   * once, resetting the matching job state.
   */
  @Override
  public void onCreate() {
    // A null table or the shared EMPTY_CACHE is replaced by a new table, so later setters never
    // write into the shared empty instance.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) cache = new AudioCacheMap();
    cache.setListener(new PlaylistLoader.Listener() {
      @Override
      public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
        sendStatus(fromUri, status);
        if (listener != null) listener.onStatusChanged(fromUri, status);
      }
    });
    // The null checks keep a receiver from being registered twice.
    if (downloaderReceiver == null) {
      IntentFilter downloadFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.DOWNLOADING");
      downloadFilter.addAction("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.eldevio.masterkicauburungoffline.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
      if (downloaderReceiver != null) registerLocalReceiver(downloaderReceiver, downloadFilter);
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.eldevio.masterkicauburungoffline.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerLocalReceiver(saverReceiver, saverFilter);
        saving     = saving = false;
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.eldevio.masterkicauburungoffline.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerLocalReceiver(loaderReceiver, loaderFilter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * Receivers are unregistered first, so no saver or loader results reach this service after it
   * ends. Resetting savingFile lets the final saveCache run even if a save of the same name was in
   * flight.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving        = false;
      savingFile    = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // This save must come before cache is cleared, because saveCache sends the table itself; it
    // does nothing if no file was ever loaded.
    saveCache(loadedFile);
    if (cache != null) cache.setListener(null);
    // With cache null, every delegate returns its default from here on.
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Precondition: the intent and its action are non-null.
    final String action = intent.getAction();
    if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.START")) {
      // nothing to do, the service is running
    }
    else if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
      // A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE below
      // does the same.
      if ((filename == null) || (filename.length() == 0)) filename = "com.eldevio.masterkicauburungoffline_cache.dat";
      saveCache(filename);
    }
    else if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FILENAME");
      if ((filename == null) || (filename.length() == 0)) filename = "com.eldevio.masterkicauburungoffline_cache.dat";
      loadCache(filename);
    }
    else if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.SET_ITEM")) {
      // not handled
    }
    else if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD")) {
      final String fromUri    = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.extra.OVERWRITE", false);
      final boolean autoplay  = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
      // The result of download is not used here; its outcome reaches listeners only through
      // broadcasts.
      download(fromUri, overwrite, autoplay);
    }
    else if (action.equals("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE")) {
      final String deleteUri = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI");
      deleteFile(deleteUri);
    }
    // START_NOT_STICKY means Android does not restart the service on its own after it is killed.
    return START_NOT_STICKY;
  }
}
