/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * announces each result by broadcast. Cancel requests are caught earlier in onStartCommand on the
 * main thread. The jobs share the static currentPlaylist: a load publishes it, and an expand or
 * save reads whatever a previous load or setCurrentPlaylist left there, so a load must come first.
 * Each status change is persisted to SharedPreferences, so the static readStatus helpers can
 * report the last status from any context without a running service.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165385_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key, which setStatus writes and readStatus
     * reads.
     */
    private static final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager";

    private static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165385.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a load intent lacks a max-age extra: 86,400,000 ms is 24 hours, so a file saved 25
     * hours ago is reported STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives this service instance, which is destroyed once its queue empties;
     * later expand and save jobs read it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later job on this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns a playlist only when the load succeeded and the file is fresh; every other outcome
     * returns null and leaves the reason in status. For example, with maxAge 86,400,000 and a file
     * 90,000,000 ms old, the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        try {
            // Captured before loading, so the time spent reading the file is not counted toward
            // its age.
            long now = System.currentTimeMillis(); // get current time
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = (now - loader.timestamp); // get file age
                // A maxAge of zero or less disables the age check; a negative age means the file's
                // timestamp is after now.
                if (maxAge > 0 && (age < 0 || age > maxAge)) // older than maxAge (or from the future): stale
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException ex) {
            // Kept apart from ERROR_LOADING so the NOT_LOADED broadcast lets receivers tell a
            // missing file from a failed read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now holds a save-mode loader, which onDestroy leaves running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that the playlist was saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Audio165385_PlaylistManager() {
        super("Audio165385_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cut off when the service stops; pending or running loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAge);

                // Checked after the load returns, because a cancel from onStartCommand can arrive
                // mid-load; any cancel flag outranks a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name here is the one loadPlaylistFile recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the playlist left by an earlier load or setCurrentPlaylist; a null
                // here means nothing has been loaded yet.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = loadedPlaylist.id;

                // All four arrays are fetched by these ids below, so the caller must supply every
                // one of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a non-empty filename; a null filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveToStorage = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else {
                    // Try to expand loadedPlaylist to currentPlaylist
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist so the expanded playlist
                            // built below keeps it.
                            expander.createdAt = loadedPlaylist.createdAt;
                            expander.ownerId = loadedPlaylist.ownerId;
                            expander.updatedAt = loadedPlaylist.updatedAt;
                            expander.extra = loadedPlaylist.extra;

                            // build() yields the new playlist, which replaces currentPlaylist only
                            // if the expansion was not cancelled.
                            playlist = expander.expand(
                                    files,
                                    titles,
                                    descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel during expansion outranks any playlist the expander produced.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(resultIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers get that first and
                    // then a separate SAVED or ERROR broadcast.
                    if (saveToStorage) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * Sends the current status name; the filename and id extras are added only when non-null, so
     * receivers must check that they are present.
     */
    private void broadcastError(String fileName, String id) {
        // Broadcast the current error status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so it reports the last status written and not whether a service
     * is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return ret;

        if (!prefs.contains("STATUS"))
            return ret;

        // Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus constant name.
        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }
}
