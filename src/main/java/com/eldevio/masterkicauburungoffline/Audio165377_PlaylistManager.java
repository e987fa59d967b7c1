/*
 * Runs playlist work (loading, expanding and saving) as queued intents on the IntentService's
 * single worker thread, and reports each outcome as a broadcast. A status value is kept in a field
 * and also persisted to private SharedPreferences, so the static getStatus helpers can be queried
 * without reaching a running service. The playlist that EXPAND and SAVE act on lives in a static
 * field, filled by stage(), a successful LOAD or a successful EXPAND. EXPAND therefore needs one
 * of those beforehand. CANCEL is acted on in onStartCommand on the main thread, so it can mark the
 * running loader or expander while the worker is still busy with an earlier intent.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist manager service class to perform blocking operations
// such as loading or saving playlists

public class Audio165377_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts; every broadcast built here also adds CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from incoming intents or put on outgoing broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // current playlist, shared statically
    private static Playlist currentPlaylist = null;

    // current status of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander of the current job are volatile because the worker thread assigns
     * them, while onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by an ACTION_CANCEL intent; LOAD and EXPAND handling check it to report
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;

    public Audio165377_PlaylistManager() {
        // The class simple name is passed to IntentService as the name of its worker thread.
        super(Audio165377_PlaylistManager.class.getSimpleName());
    }

    /**
     * @return the current playlist (may be null)
     */
    static Playlist getPlaylist() {
        // Null until stage(), a successful LOAD or a successful EXPAND has stored a playlist.
        return currentPlaylist;
    }

    /**
     * @param cw the context to use for the shared preference
     * @return the status of the playlist as last persisted
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Reads the name that setStatus last wrote and maps it back with valueOf; if nothing was
        // ever written, it returns UNKNOWN.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * @return true if the playlist manager is currently expanding
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist manager is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // The status is read once, so both comparisons test the same value.
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist manager is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets a Playlist item as current
     */
    static void stage(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents use; the persisted status is
        // left unchanged.
        currentPlaylist = playlist;
    }

    /**
     * @param filename - name of the file to load
     * @param maxAge   - max age of the file in milliseconds
     * @return the loaded playlist, or null if file does not exist, is stale or is not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The result depends on the loader outcome: cancellation returns null with no new status,
        // a failure gives ERROR_LOADING, an age check gives STALE, and otherwise the playlist is
        // returned as FRESH; a missing file gives NOT_FOUND and other I/O errors give
        // ERROR_LOADING.
        Playlist playlist = null;
        // A new loader is kept in the field so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel no status is set here, so the caller still sees the status it set
                // before, usually LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000 and a file timestamp two days old, age is
                    // 172800000, which is greater than maxAge, so the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE. A maxAge of 0 or
                    // less turns the check off.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException notfound) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves playlist to filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast, and no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The status is SAVING while the write runs, so onDestroy will not mark this loader
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the given playlist for writing, and it replaces any loader left
            // from a load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast intent that playlist saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets status and saves into a persistent store
     */
    private void setStatus(PlaylistStatus s) {
        // The field is updated for broadcastError, and the value is persisted for getStatus.
        // commit() writes synchronously, so a receiver of the broadcast that follows already reads
        // the new status.
        status = s;
        SharedPreferences settings = getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist manager error
     *
     * @param filename     file name to include, if not null
     * @param playlistName playlist id to include, if not null
     */
    private void broadcastError(String filename, String playlistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller runs setStatus before broadcastError;
        // every call here does so.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy; a pending or running load is marked
        // CANCELLED, and a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while onHandleIntent is busy with another intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of unfinished work.
                stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent; a queued CANCEL does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audio165377_PlaylistManager.EXTRA_FILENAME);
                // If the caller gives no max age, the default is 86400000 ms, which is one day.
                final long maxAge = intent.getLongExtra(
                        Audio165377_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel can come from the flag, from the loader, or from an expander left
                    // by an earlier EXPAND in this service instance; any one of them turns the
                    // result into CANCELLED_LOADING and an error broadcast.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast intent that playlist loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Audio165377_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so a receiver
                                // that calls getPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        Audio165377_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast intent that playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            // This broadcast carries the status that loadPlaylist set, for example
                            // NOT_FOUND or STALE, so receivers can tell why nothing was loaded.
                            broadcastIntent
                                    .setAction(Audio165377_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio165377_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(Audio165377_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the staged or loaded playlist; without one it ends in
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist playlistEx = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each string array is taken from a resource id passed in the extras; a
                    // missing extra gives 0.
                    int filesResId = intent.getIntExtra(Audio165377_PlaylistManager.EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            Audio165377_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio165377_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio165377_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(Audio165377_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename forces saveAfterExpanding to false; a null filename still
                    // follows the extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent
                            .getBooleanExtra(Audio165377_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel received before expansion starts skips all resource work.
                    if (cancelled) {
                        playlistEx = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the source id and name, and author,
                            // description, annotation and artwork are copied onto it so the
                            // expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.artwork = playlist.artwork;
                                playlistEx = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before a missing result, so an expansion cancelled
                    // midway reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistEx == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistEx != null) {
                            // broadcast intent that playlist expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audio165377_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // and a following save writes this playlist.
                            currentPlaylist = playlistEx;
                            broadcastIntent.putExtra(
                                    Audio165377_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlistEx.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistEx, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the filename or the current
                // playlist is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        Audio165377_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }
}
