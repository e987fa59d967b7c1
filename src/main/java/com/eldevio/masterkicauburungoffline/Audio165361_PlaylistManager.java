/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. Every step writes a PlaylistStatus both to a field
 * and to private shared preferences, so the static status helpers can poll progress without a
 * reference to the service. The static current playlist links the actions: a load or expand sets
 * it, and a later expand or save reads it, so expand needs an earlier load. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker thread checks.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.eldevio.masterkicauburungoffline.Playlist.PlaylistExpander;
import com.eldevio.masterkicauburungoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165361_PlaylistManager extends IntentService {

	/**
	 * Status is stored as the enum's name under this preferences file and key; readStatus turns it
	 * back with valueOf.
	 */
	static final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.action.SAVE";

    static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT, so receivers' filters must accept that
	 * category.
	 */
	static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165361.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int before widening to long; it is the default
	 * max age for a load.
	 */
	static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a cancel intent; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

	/**
	 * The task in progress is kept in a field so onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it is shared with other components through the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Returns null if the playlist is not found, is stale or could not be successfully loaded from the file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Example: with the default max age of 86,400,000 ms, a file stamped 30 minutes ago has
		// age 1,800,000 ms, so it is returned as FRESH. One stamped two days ago is STALE and
		// yields null. A maxAgeMillis of 0 or less skips the age check.
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so the age counts from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; a cancelled one leaves the persisted
				// status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the age check is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
					}
					else {
						persistStatus(PlaylistStatus.STALE);
					}
				}		
				else if (loader.hasFailed()) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
	    		persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}							
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String name = prefs.getString(PREFS_KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Saves the specified playlist to specified file; Broadcasts a notification when saved
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is persisted before the write, so isSavingOrExpanding reports true while it
			// runs and onDestroy leaves the loader alone.
			persistStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					persistStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here keeps the success path from reaching the error handling
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Invalid arguments or saving failed
		persistStatus(PlaylistStatus.ERROR_SAVING);
		// The broadcast carries ERROR_SAVING, because persistStatus ran first.
		broadcastError(filename, null);
		
	}	

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it is sent.
     */
    private void persistStatus(PlaylistStatus newStatus) {
    	// Updates status
    	status = newStatus;
		// Persists status
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		} 	
    }
	
    /**
     * Callers persist the failure status first, because this sends the current status field as
     * EXTRA_STATUS; receivers use it to tell the failure kinds apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);    	
    }

	/**
	 * The name passed to super is used for the worker thread.
	 */
	public Audio165361_PlaylistManager() {
		super("Audio165361_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, not an instance field, so any ContextWrapper can
	 * call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		// A loader that is saving is never cancelled here, so a file write can finish. A running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time, in order, on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file is read, so isLoadingOrExpanding is true
				// for the whole load.
				persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, the limit is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);				
				if (filename != null && !"".equals(filename)) {
			        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source wins over a result, so a loaded playlist is thrown
					// away if a cancel arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if (playlist != null) {	
						if (playlist != null) {
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The current playlist is set before the broadcast, so receivers that
			        		// call getCurrentPlaylist see the new playlist.
			        		setCurrentPlaylist(playlist);
			        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        		sendBroadcast(broadcastIntent);												        																			        	        		
						}
					}		
					else {
			    		// Sent when loadPlaylist returned null without a cancel. It carries the
			    		// status loadPlaylist persisted, such as STALE, NOT_FOUND or
			    		// ERROR_LOADING.
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(broadcastIntent);
					}		
				}	
				else {
					// A missing or empty filename fails at once without touching the disk.
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {	
				persistStatus(PlaylistStatus.EXPANDING);
				String originalPlaylistId = null;
				String expandedPlaylistId = null;
				boolean saveAfterExpanding = false;
				// Expanding works on the current playlist; with none set, it fails with
				// ERROR_EXPANDING and a broadcast without ids.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					// Retrieves resource IDs from extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename keeps the flag, and
					// savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) ? saveAfterExpanding : false);
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends the request without building
					// anything.
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);					
					}
					else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {							
							// The expander takes the original's id and name, and the four metadata
							// fields are copied across, so the expanded playlist keeps them.
							expander = new PlaylistExpander(originalPlaylist.id, 
									originalPlaylist.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.annotation = originalPlaylist.annotation;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expandedPlaylist = expander
										.expand(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion wins over any built playlist.
					if (expander != null && expander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);											
					}
					else if (expandedPlaylist != null) {
						persistStatus(PlaylistStatus.EXPANDED);
			    		if (expandedPlaylist != null) {
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The expanded playlist replaces the current one before its id is
			        		// broadcast.
			        		setCurrentPlaylist(expandedPlaylist);
			        		expandedPlaylistId = expandedPlaylist.id;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
			        		sendBroadcast(broadcastIntent); 			        			    					    		
						}
			    		// The save runs after the EXPANDED broadcast, so receivers get that first
			    		// and then SAVED or ERROR.
			    		if (saveAfterExpanding) {			    		
			    			savePlaylist(expandedPlaylist, filename);
			    		}					
					}		
					else {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);					
					}		
				}
				else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			}
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist persists SAVING again when its arguments are valid, or ERROR_SAVING
            	// when they are not.
            	persistStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), 
            			intent.getStringExtra(EXTRA_FILENAME));			        		
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }        				
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. stopSelf leads to onDestroy, which cancels running tasks as well.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents also go to super and are queued, but onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
