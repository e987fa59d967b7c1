package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio165386_PlaylistManager extends IntentService {

    private static final String Audio165386_ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.action.CANCEL";
    private static final String Audio165386_ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.action.LOAD";
    private static final String Audio165386_ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.action.EXPAND";
    private static final String Audio165386_ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.action.SAVE";

    // Broadcast receiver may receive these to assist in determining which type of task was completed.
    public static final String Audio165386_BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.broadcast.ERROR";
    public static final String Audio165386_BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String Audio165386_BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String Audio165386_BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String Audio165386_BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String Audio165386_EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
    public static final String Audio165386_EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    public static final String Audio165386_EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String Audio165386_EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String Audio165386_EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String Audio165386_EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String Audio165386_EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String Audio165386_EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String Audio165386_EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String Audio165386_PREFS_NAME = "com.eldevio.masterkicauburungoffline.Audio165386.PlaylistManager";
    static final String Audio165386_PREF_STATUS = "STATUS";

    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
     */
    static final long Audio165386_DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 60 seconds * 60 minutes * 24 hours = 24 hours age limit

    // Hold on to instances of these so that the service can cancel them if the task is cancelled.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    // The latest (current) playlist that was loaded or expanded.
    private static Playlist currentPlaylist;

    public Audio165386_PlaylistManager() {
        super("Audio165386_PlaylistManager");
    }

    /**
     * Load a playlist object from the given filename.
     *
     * @param filename The filename to load the playlist object from.
     * @param max_age_millisecs	Only load playlists at most this many milliseconds old. Set to zero to disable this check.
     * @return The playlist, or null if the file could not be loaded as a playlist.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading so that the time spent reading the file is not
                // added to the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING and the playlist null. The caller
                // then sorts out cancellation from its own flags.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age_millisecs = currentTimeMillis - loader.timestamp;

                    // A max age of zero or less turns off the age check. A negative age, meaning
                    // the saved timestamp is later than the clock, counts as stale. With the
                    // default of 86,400,000 ms, a file saved 25 hours ago is stale and one saved
                    // 23 hours ago is fresh.
                    if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);    // consider the playlist found but too stale.
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param context The context this service is running in.
     * @return An enum value indicating the latest status for this service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(Audio165386_PREFS_NAME, 0);
        if (settings != null && settings.contains(Audio165386_PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(settings.getString(Audio165386_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @param context The context this service is running in.
     * @return true if this service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The context this service is running in.
     * @return true if this service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The context this service is running in.
     * @return true if this service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return The latest (current) playlist that was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist The latest (current) playlist that was loaded or expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that tearing down the service does not cut off
        // a save. Pending or running loads are marked cancelled so loadPlaylist sees isCancelled()
        // and returns without a playlist.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio165386_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio165386_EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(Audio165386_EXTRA_MAX_AGE_MILLISECS, Audio165386_DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // if this task has been cancelled while loading or expanding then abort.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Notify any activities that the playlist is loaded.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio165386_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is static and read by receivers through
                                // getCurrentPlaylist(), so it has to be assigned before
                                // sendBroadcast or a receiver could read the previous playlist.
                                currentPlaylist = playlist; // this must be set before the broadcast is send.
                                broadcast.putExtra(Audio165386_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Notify any activities that the playlist could not be loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio165386_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status, which is NOT_FOUND, STALE, ERROR_LOADING or still
                            // LOADING, tells receivers why no playlist was produced.
                            broadcast.putExtra(Audio165386_EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio165386_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Audio165386_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource id extra falls back to 0, which is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException. Callers must
                    // supply all four ids.
                    final int files_res_id = intent.getIntExtra(Audio165386_EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(Audio165386_EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(Audio165386_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(Audio165386_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio165386_EXTRA_FILENAME);
                    // Saving only happens when a non-empty filename is given. A null filename is
                    // still passed through here, but savePlaylist then turns it into ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(Audio165386_EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(descriptions_res_id);
                                String[] track_types = r.getStringArray(track_types_res_id);

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, which matches the expand parameters.
                                expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // if this task has been cancelled while loading or expanding then abort.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify any activities that the playlist is expanded.
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio165386_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Same ordering rule as for loading: receivers of
                                // PLAYLIST_EXPANDED read the new playlist from currentPlaylist, so
                                // it is replaced before the broadcast goes out.
                                currentPlaylist = expandedPlaylist; // this must be set before the broadcast is send.
                                broadcast.putExtra(Audio165386_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {	// playlist is null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio165386_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio165386_EXTRA_FILENAME);
                // SAVE writes whatever playlist is currently held in the static currentPlaylist.
                // If that is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (Audio165386_ACTION_CANCEL.equals(action)) {
                // ignore this action, it's handled by onStartCommand().
            }
        }
    }

    /**
     * Saves the given playlist to the given filename, broadcasting an intent that the file cannot be written if the playlist is null.
     *
     * @param p If this object is null then it will not be written and an intent broadcasted to indicate this.
     * @param filename If this string is null or empty then the playlist will not be written and an intent broadcasted to indicate this.
     */
    private void savePlaylist(Playlist p, String filename) {
        // The loader is replaced by a save loader here. That replacement is why onDestroy checks
        // for the SAVING status before cancelling the loader.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify any activities that the playlist is saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio165386_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio165386_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Playlist could not be written.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent because IntentService runs
            // intents one at a time on its worker thread; a cancel queued behind a running load or
            // expand would only be seen after that task finished. Setting the flags here reaches
            // the task while it is still running.
            if (Audio165386_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an intent to indicate an error with the given playlist.
     *
     * @param filename The playlist filename, or null.
     * @param playlistId The playlist ID, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio165386_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio165386_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio165386_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio165386_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * @param status Records the given status in the preferences for the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(Audio165386_PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio165386_PREF_STATUS, status.name());
                // commit() is used instead of apply() so that getStatus() sees the new value right
                // after this call returns.
                editor.commit();
            }
        }
    }

}
