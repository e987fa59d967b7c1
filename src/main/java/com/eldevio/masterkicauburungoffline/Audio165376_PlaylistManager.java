package com.eldevio.masterkicauburungoffline;

import static com.eldevio.masterkicauburungoffline.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.eldevio.masterkicauburungoffline.Playlist.PlaylistExpander;
import com.eldevio.masterkicauburungoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * The class is controlled by sending it Intents and reports its results
 * through broadcasts. Its current status is kept in shared preferences.
 */
public class Audio165376_PlaylistManager extends IntentService {
    
    
    /**
     * Sent to the {@code PlaylistManager} to load an existing playlist file.
     * Requires an extra {@link #EXTRA_FILENAME} specifying the name of the playlist.
     * An optional extra {@link #EXTRA_MAX_AGE_MILLISECS} limits the age of the loaded playlist.
     * On success, the loaded playlist becomes the current playlist and
     * {@link #BROADCAST_PLAYLIST_LOADED} is broadcasted, otherwise
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
     */
    static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.LOAD";
    
    /**
     * Sent to the {@code PlaylistManager} to expand the track list of the current playlist.
     * 
     * <p>Uses the following extras:</p>
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}, the string array resource with the file names of the tracks.</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}, the string array resource with the track titles.</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}, the string array resource with the track descriptions.</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}, the string array resource with the track types.</li>
     * </ul>
     * 
     * <p>Optionally, a {@link #EXTRA_FILENAME} together with {@link #EXTRA_SAVE_AFTER_EXPANDING}
     * can be specified. On successful expansion, the {@code PlaylistManager} will then save
     * the playlist using that name.</p>
     * 
     * <p>If the expansion is successful, the expanded playlist becomes the current playlist
     * and an {@link Intent} with action {@link #BROADCAST_PLAYLIST_EXPANDED} is broadcasted.</p>
     * 
     * <p>On failure, {@link #BROADCAST_ERROR} is broadcasted, carrying the
     * {@link #EXTRA_STATUS} and, if known, the {@link #EXTRA_PLAYLIST_ID}.</p>
     */
    static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.EXPAND";
    
    
    /**
     * Sent to the {@code PlaylistManager} to save the current playlist to a file.
     * 
     * <p>Requires an extra {@link #EXTRA_FILENAME} specifying the file where the playlist will be saved.</p>
     * 
     * <p>On success, the {@code PlaylistManager} sends a {@link Intent} with action
     * {@link #BROADCAST_PLAYLIST_SAVED}, on failure {@link #BROADCAST_ERROR}.</p>
     */
    static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.SAVE";
    
    
    /**
     * Sent to the {@code PlaylistManager} to cancel any ongoing playlist loading or expansion.
     */
    static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.CANCEL";
    
    
    /**
     * The name of the playlist file to load or save.
     */
    static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
    
    /**
     * Specifies the maximum age in milliseconds of a playlist to load. 
     * The default value is one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Specifies the resource ID for the filenames in a playlist to expand.
     */
    static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Specifies the resource ID for the titles in a playlist to expand.
     */
    static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Specifies the resource ID for the descriptions in a playlist to expand.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Specifies the resource ID for the track types in a playlist to expand.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Specifies whether an expanded playlist should be saved.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * ID of a playlist. Included in {@link #BROADCAST_PLAYLIST_EXPANDED} and,
     * if known, in a {@link #BROADCAST_ERROR} sent by the {@code PlaylistManager}.
     */
    static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Specifies the status of the {@code PlaylistManager} when sending a 
     * {@link #BROADCAST_ERROR} or a {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
     */
    static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    
    /**
     * Broadcast {@link Intent} sent by the {@code PlaylistManager} when it 
     * completes loading a playlist. 
     * Always includes an extra {@link #EXTRA_FILENAME} indicating the name of 
     * the loaded playlist. 
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast {@link Intent} sent by the {@code PlaylistManager} when a playlist 
     * could not be loaded. 
     * Includes the extras {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast {@link Intent} sent by the {@code PlaylistManager} when it 
     * completes expanding a playlist. 
     * Always includes an extra {@link #EXTRA_PLAYLIST_ID} 
     * indicating the ID of the expanded playlist.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast {@link Intent} sent by the {@code PlaylistManager} when it 
     * completes saving a playlist to a file. 
     * Always includes an extra {@link #EXTRA_FILENAME} indicating the name of the saved playlist.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast {@link Intent} sent by the {@code PlaylistManager} whenever it fails to perform 
     * an operation on a playlist. 
     * Always includes an extra {@link #EXTRA_STATUS} indicating the current status. 
     * Can optionally contain an extra {@link #EXTRA_FILENAME} that indicates which playlist failed.
     * Can optionally contain an extra {@link #EXTRA_PLAYLIST_ID} that indicates which playlist failed.
     */
    static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.ERROR";
    
    // names for shared preferences
    private static final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager";
    /**
     * The status is stored under this key in the preferences file named by PREFS_NAME, so other
     * components can read it through readStatus even when this service is not running.
     */
    private static final String STATUS_PREF_NAME = "STATUS";
    
    /**
     * The current status of the {@code PlaylistManager}.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    
    /**
     * The loader used to load and save playlists.
     */
    private volatile PlaylistLoader loader;
    
    /**
     * The expander used to populate a loaded playlist with tracks.
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Flag that indicates whether the {@code PlaylistManager} has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
        
    
    /**
     * Creates a new {@code PlaylistManager}. It requires a name to pass to the superclass.
     */
    public Audio165376_PlaylistManager() {
        // IntentService uses this name for its worker thread; requests are handled one at a time,
        // in the order they arrive.
        super("Audio165376_PlaylistManager");
    }
    
    
    public void onCreate() {
        super.onCreate();
    }    
    
    /**
     * Handles the load, expand and save requests on the worker thread.
     * Cancel requests are handled in {@link #onStartCommand(Intent, int, int)}.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the playlist
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, that is 86,400,000 ms. Passing 0 or a
                // negative value turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 1);
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that was loaded but
                    // cancelled along the way is thrown away and never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        // successfully loaded playlist
                        if (pl != null) {
                            // send off an intent saying that the playlist is loaded
                            final Intent loaded = 
                                new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled load. A failed load leaves the previous one in place.
                            currentPlaylist = pl;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // failed to load the playlist
                        final Intent notloaded = 
                                new Intent();
                        notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why loading failed.
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notloaded);
                    } 
                } else {
                    // no playlist name given
                    setStatus(ERROR_LOADING);
                    // This branch covers both a null and an empty file name. The error broadcast
                    // then carries no file name when it was null.
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            		// EXPANDING is written before any work starts, so isExpanding reports true for
            		// the whole expansion, including the checks below.
            		setStatus(EXPANDING);
                // expand the loaded playlist 
                final Playlist pl = currentPlaylist;
                Playlist exp = null;
                String id = null;
                if (pl != null) {
                    id = pl.id;
                    // A missing resource ID falls back to 0. Resources.getStringArray throws
                    // NotFoundException for ID 0, and nothing here catches it.
                    final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int clsresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save after expanding only if requested and the file name isn't empty
                    final boolean save = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // The cancelled flag stays set for the life of the service instance. Once a
                    // cancel has been seen, every later request it handles is reported as
                    // cancelled.
                    if (cancelled) {
                        // it's being cancelled, do nothing
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // expand the current playlist 
                            expander = new PlaylistExpander(pl.id, 
                                    pl.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesresid);
                                final String[] titles = res.getStringArray(titlesresid);
                                final String[] descrs = res.getStringArray(descrresid);
                                final String[] tracktypes = res.getStringArray(clsresid);
                                // copies different things from the pl playlist into the expander
                                expander.baseDirectory = pl.baseDirectory;
                                expander.lastModified = pl.lastModified;
                                expander.fullBaseDirectory = pl.fullBaseDirectory;
                                expander.proxy = pl.proxy;
                                // build is called straight away, so this worker thread blocks
                                // until the expansion finishes or is cancelled.
                                exp = expander.expand(files, titles, descrs, 
                                        tracktypes)
                                        .build();
                            }
                        }
                    }
                    
                    // Checking for cancellation comes before checking the result, so a partial
                    // result from a cancelled expansion is never made current.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled the expansion, do nothing
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (exp != null) {
                        // successfully expanded the playlist
                        setStatus(EXPANDED);
                        if (exp != null) {
                            // send off an intent saying that the playlist is expanded
                            final Intent loaded = 
                                new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so receivers reading getCurrentPlaylist see the new tracks.
                            currentPlaylist = exp;
                            loaded.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                            sendBroadcast(loaded);
                        }
                        
                        // save the playlist to a file if requested
                        if (save) {
                            // Saving happens after the expanded broadcast, so receivers learn
                            // about the expansion even when the save later fails.
                            savePlaylist(exp, filename);
                        } 
                    } else {
                            // failed to expand the playlist
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    } 
                } else {
                 // there is no current playlist to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // saves the current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }            
        }
    }
    
    /**
     * Handles an {@link #ACTION_CANCEL} request as soon as it arrives:
     * sets the {@link #cancelled} flag, cancels the loader and the expander
     * and stops the service.
     * @param intent the current Intent object.
     */
    private void canceRequest(Intent intent) {
        // This runs on the main thread from onStartCommand, before the request is queued, so a
        // cancel reaches a load or expansion that is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly is what isCancelled checks in loadPlaylist and
                    // onHandleIntent.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop the service right now
                stopSelf();
            }
        }
    }
    
    /**
     * Loads a playlist with a given name and a maximum age that it can have.
     * @param filename the playlist name to load.
     * @param maxAgeMillis the maximum age of the playlist. If 0 or less, 
     * then no such testing is performed.
     * @return the loaded playlist, or null.
     */    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist pl = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older than it is.
                final long present = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled the loading, or it failed without an exception
                    if (!loader.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    // For example, a timestamp 2 days old gives an age of 172,800,000 ms, which is
                    // more than the one-day default, so the playlist is STALE and null is
                    // returned.
                    final long age = present - loader.timestamp;
                    if (maxAgeMillis > 0 && 
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(FRESH);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, since it is a subclass
                // and would otherwise be reported as ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Stores the current status in the shared preferences.
     * @param status the new status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated before the write, so broadcastError sends the new status even if
        // the preferences cannot be written.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_NAME, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Gets the current status from the shared preferences. 
     * if the status is not set, returns {@link PlaylistStatus#UNKNOWN}.
     * @param context the {@link ContextWrapper} that provides the Shared Preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_NAME)) {
            // read the status from preferences
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_NAME, UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Broadcasts an {@link #BROADCAST_ERROR} message with 
     * the current status of this service.
     * @param filename the filename of the playlist that failed, or null.
     * @param id the id of the playlist that failed, or null.
     */
    private void broadcastError(final String filename, final String id) {
        // send off an intent saying that the operation failed
        final Intent error = 
            new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(error);
    }
    
    /**
     * Utility method that saves a given playlist to disk.
     * @param pl the playlist to store to disk.
     * @param filename the filename to use for writing the playlist.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            // there is a playlist and a file name, save it
            setStatus(SAVING);
            // This replaces the loader field, so a later cancel or onDestroy acts on the save
            // loader rather than on an earlier load.
            loader = new PlaylistLoader(pl);
            if (loader == null) {
                
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    // send off an intent saying that the playlist is saved
                    Intent saved = 
                        new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    // send off an intent saying that the playlist saving failed
                    broadcastError(filename, null);
                }
            }
        } else {
            // no playlist, or empty name
            setStatus(ERROR_SAVING);
            // send off an intent saying that the playlist saving failed
            broadcastError(filename, null);
        }
    }
    
    /**
     * Returns the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     * @param p the new current playlist.
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Whether the {@code PlaylistManager} is expanding a playlist.
     * @param context a ContextWrapper that provides the Shared Preferences.
     * @return true if the {@code PlaylistManager} is expanding a playlist.
     */ 
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }
    
    /**
     * Whether the {@code PlaylistManager} is loading or expanding a playlist.
     * @param context a ContextWrapper that provides the Shared Preferences.
     * @return true if the {@code PlaylistManager} is loading or 
     * expanding a playlist.
     */ 
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    
    /**
     * Whether the {@code PlaylistManager} is saving or expanding a playlist.
     * @param context a ContextWrapper that provides the Shared Preferences.
     * @return true if the {@code PlaylistManager} is saving or 
     * expanding a playlist.
     */ 
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }
    
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request passes through here first. Only ACTION_CANCEL does anything, and the
        // intent is still queued for onHandleIntent, which ignores it.
        canceRequest(intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
