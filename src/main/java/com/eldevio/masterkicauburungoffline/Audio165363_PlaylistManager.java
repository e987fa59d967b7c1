/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * saves each step's status in private preferences, and reports results by broadcast.
 * onHandleIntent picks the work by intent action. Loading goes through loadPlaylist, saving goes
 * through savePlaylist, and expanding rebuilds the current playlist from string-array resources
 * and can then save it. The static current playlist is the hand-off point: a successful load or
 * expand replaces it, and expand and save read it. onStartCommand and onDestroy run on the main
 * thread and cancel the worker's loader or expander through the volatile fields.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165363_PlaylistManager extends IntentService {
    /**
     * readStatus and setStatus both use this preferences file, so a status written by one service
     * instance can be read later from any context.
     */
    private static final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on the main thread by a CANCEL intent. It stays set for the rest of this service
     * instance, so later requests handled by this instance are treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the work that is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio165363_PlaylistManager() {
        super("Audio165363_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It reflects the last status that was committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Expanding can be followed by a save in the same request, so callers that want to wait for a
     * save also have to check for EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. The stored string is an enum constant
     * name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Status is checked so that a loader reused by savePlaylist is left running while a save
        // is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // Loading a playlist can be cancelled, but saving shouldn't be
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Expanding a playlist can be cancelled
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Without this, a
        // CANCEL would only be seen after the current onHandleIntent call had finished its work.
        if ((intent != null) &&
                "com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy follows, and it cancels the loader and expander again if they are still
            // pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where nothing is done with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.LOAD".equals(action)) {
                // The status is written before the slow work starts, so isLoadingOrExpanding
                // reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours. A value of 0 or less turns off
                // the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename is reported as ERROR_LOADING. broadcastError leaves out
                // the FILENAME extra when the filename is null.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, so a playlist that finished loading is still
                    // discarded if a cancel arrived during or just after the load.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Playlist is loaded; send a broadcast
                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // read it from getCurrentPlaylist. The status stays FRESH, as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outgoingIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null. The STATUS extra carries the
                        // reason loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());
                        outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(outgoingIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied into a local once, so this request works on one
                // snapshot even if another caller replaces the current playlist meanwhile.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    // The id is kept so that the error broadcasts below can name the playlist
                    // whatever happens to the shared field.
                    String currentPlaylistId = expandingPlaylist.id;

                    // All four extras must hold string-array resource ids, because each one is
                    // passed to getStringArray. The default 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
                    // Only an empty string is excluded here. A missing filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    playlist = null;
                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    }
                    else if (expandingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is given the current id and name, so the built playlist
                            // replaces the current one under the same id.
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrs = res.getStringArray(trackTypesResId);

                                expander.author = expandingPlaylist.author;
                                expander.source = expandingPlaylist.source;
                                expander.description = expandingPlaylist.description;
                                expander.artwork = expandingPlaylist.artwork;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypeStrs).build();
                            }
                        }
                    }

                    // A cancel that arrives while expand runs is detected through the expander's
                    // own state, whatever the build returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is replaced before the
                            // broadcast so receivers see the expanded version.
                            currentPlaylist = playlist;
                            outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(outgoingIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, with a separate broadcast for
                        // the save.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently shared. A null playlist or filename ends as
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.CANCEL".equals(action)) {
                // No need to do anything here as the cancellation flag will be set by onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. In every other case it returns null,
     * and the status explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;

        // Stored in the field before load starts, so a CANCEL or onDestroy on the main thread can
        // mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of this
                // request.
                long dateLoaded = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = dateLoaded - loader.timestamp;
                    // A saved timestamp in the future gives a negative age and is treated as
                    // stale. For example, with a 24 hour limit, a playlist updated 25 hours ago is
                    // STALE.
                    if ((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis))) {
                        // The playlist was loaded up, and it hasn't expired
                        result = loader.getPlaylist(this);
                        // For example, with the 24 hour default, a playlist saved one hour earlier
                        // has an age of 3600000 ms and is FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // The playlist was loaded up, but it has expired
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    // A loader that was cancelled without failing sets no status here.
                    // onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path ends with exactly one broadcast: PLAYLIST_SAVED on success, or an error broadcast
     * with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader is stored in the shared field while the status is SAVING, which is
            // what tells onDestroy not to cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(outgoingIntent);

                    // The early return skips the shared ERROR_SAVING step below. That step is
                    // reached only after an IOException.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes to disk synchronously, so the new status is stored before any broadcast that
     * follows, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers must call setStatus before this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.ERROR");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            outgoingIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(outgoingIntent);
    }
}
