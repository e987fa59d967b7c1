/*
 * An IntentService that runs queued LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread. It reports each outcome as a broadcast. A successful LOAD or EXPAND stores its playlist
 * in a static field, which other components read through getLoadedPlaylist. Every step of progress
 * is written through setStatus to both a field and SharedPreferences, so readStatus and the is*
 * helpers can query it from any context. EXPAND and SAVE work on that static playlist, so a LOAD
 * or setLoadedPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * where it sets flags that the worker checks.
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

public class Audio165375_PlaylistManager extends IntentService {

    /**
     * Intent actions this service handles; CANCEL takes effect in onStartCommand, not in
     * onHandleIntent.
     */
    private static interface Action {

        static final String LOAD =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.LOAD";
        static final String EXPAND =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.EXPAND";
        static final String SAVE =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.SAVE";
        static final String CANCEL =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.CANCEL";
    }

    /**
     * Keys used both for extras read from incoming intents and for extras put on outgoing
     * broadcasts.
     */
    private static interface Extra {

        static final String FILENAME =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String FILES_RES_ID =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String PLAYLIST_ID =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
        static final String STATUS =
            "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    }

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT, so receivers filter on these strings.
     */
    public static interface Broadcast {

        static final String PLAYLIST_LOADED =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ERROR =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Preferences file and key under which the name of the current PlaylistStatus is stored.
     */
    private static interface SharedPrefs {

        static final String FILENAME =
            "com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager";
        static final String STATUS =
            "STATUS";
    }

    /**
     * Default staleness limit for LOAD when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
        
    /**
     * Static, so it outlives this service instance and is shared with the activities that read it
     * after a broadcast.
     */
    private static Playlist loadedPlaylist = null;
    
    public Audio165375_PlaylistManager() {
        super("Audio165375_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }
    
    /**
     * Returns the playlist only when it loads and is fresh; otherwise it returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if(null != playlistStorage) {
        	try {
	        	long nowMilli = System.currentTimeMillis();
	        	// Blocking call; the loader's timestamp is compared against nowMilli, which is
	        	// taken before the load so that read time does not add to the age.
	        	playlistStorage.load(this, filename);
	            // A cancel without a failure leaves status at LOADING; onHandleIntent detects the
	            // cancel itself and sets CANCELLED_LOADING.
	            if(playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
	                if(playlistStorage.hasFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } else {
	                long ageMillis = nowMilli - playlistStorage.timestamp;
	                // A maxAge of zero or less turns the check off. A timestamp in the future
	                // counts as stale. Example: for a file saved 25 hours ago the age is
	                // 90,000,000 ms, which is above 86,400,000, so the status is STALE and null is
	                // returned.
	                if(maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    loaded = playlistStorage.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	            }
        	} catch(FileNotFoundException x) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch(IOException x) {
        		x.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return loaded;
    }
    
    /**
     * Saves the playlist to the given file and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and
     * broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if(null != playlistStorage) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the shared error path below.
                    return;
                } catch(IOException x) { x.printStackTrace(); }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory field first, because broadcastError reads it, and then persists the
     * value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SharedPrefs.FILENAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(SharedPrefs.STATUS, status.name());
                // commit() writes synchronously, so a readStatus from another component right
                // after this call sees the new value.
                editor.commit();
            } 
        }
    }
    
    /**
     * The STATUS extra is taken from the current field, so callers call setStatus before calling
     * this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if(playlistFilename != null) {
            broadcastIntent.putExtra(Extra.FILENAME, playlistFilename);
        }
        if(null != playlistId) {
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns UNKNOWN when the key has never been written, for example before the first request.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SharedPrefs.FILENAME, Context.MODE_PRIVATE);
        if(null != prefs && prefs.contains(SharedPrefs.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SharedPrefs.STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, because an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(null != playlistStorage && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each call handles one queued intent on the worker thread; IntentService runs them one at
        // a time in arrival order.
        if(null != intent) {
            String action = intent.getAction();
            if(Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Falls back to MAX_AGE_MILLISECS when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist loaded = null;
                if(null != filename && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if a playlist came back.
                    if(cancelled || (null != playlistStorage && playlistStorage.isCancelled()) ||
                    		(null != playlistExpander && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(null != loaded) {
                    	if(loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver can call
                            // getLoadedPlaylist as soon as it gets PLAYLIST_LOADED.
                            loadedPlaylist = loaded;
                            broadcastIntent.putExtra(Extra.FILENAME, filename);                        
                            sendBroadcast(broadcastIntent);
                    	}
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Extra.STATUS, status.name());
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist from an earlier LOAD or setLoadedPlaylist; when it is
                // null, the outer else reports ERROR_EXPANDING.
                Playlist raw = loadedPlaylist;
                Playlist expanded = null;
                String rawPlaylistId = null;
                if(null != raw) {
                    rawPlaylistId = raw.id;
                    // Resource IDs default to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(Extra.FILENAME);
                    // A missing FILENAME extra still lets saveExpanded be true, because
                    // "".equals(null) is false; savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    boolean saveExpanded = (!"".equals(savePlaylistFilename)) &&
                        intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, raw.id);
                    } else if(null != raw) {
                        Resources res = getResources();
                        if(null != res) {
                            playlistExpander = new Playlist.PlaylistExpander(raw.id, raw.name);
                            if(null != playlistExpander) {
                                // The four arrays are handed to the expander together, so each
                                // resource ID must name a string-array resource.
                                String[] filesStr = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander o_exp = playlistExpander;
                                o_exp.description = raw.description;
                                o_exp.category = raw.category;
                                o_exp.author = raw.author;
                                o_exp.artwork = raw.artwork;
                                expanded = o_exp.expand(filesStr
                                    , titles
                                    , descs
                                    , trackTypesStr).build();
                            }
                        }
                    }
                    // The expander's own cancel flag, set from onStartCommand or onDestroy, takes
                    // priority over any result built.
                    if(null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, rawPlaylistId);
                    } else if(null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the raw one in the static field, so a
                            // later SAVE intent writes the expanded form.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after PLAYLIST_EXPANDED has been
                        // sent, so receivers see the expand result first.
                        if(saveExpanded) {
                        	savePlaylist(expanded, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, rawPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, rawPlaylistId);
                }
            } else if(Action.SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently stored in the static field.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(playlist, filename);
            } else if(Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, so a CANCEL reaches a job
        // already running on the worker thread instead of waiting in the queue.
        if(null != intent) {
            String action = intent.getAction();
            if(Action.CANCEL.equals(action)) {
                cancelled = true;
                if(null != playlistStorage) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
