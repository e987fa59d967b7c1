/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can query
 * progress from any component without a service instance. A successful load or expansion stores
 * its result in the static current playlist before broadcasting. Expansion builds on that
 * playlist, so it needs a prior load or a setCurrentPlaylist call. A cancel intent is caught in
 * onStartCommand on the main thread and flags the loader and expander the worker is using.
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

public class Audio165368_PlaylistManager extends IntentService {
	
	
	
	/**
	 * Shared by every service instance and caller; it is replaced just before a loaded or expanded
	 * broadcast goes out, so receivers can read the new playlist through getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread; loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel intent; it is checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	
	
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit() writes synchronously, so getStatus called elsewhere sees the new value as soon
		// as this returns.
		SharedPreferences sp = getSharedPreferences(("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager"),
			Context.MODE_PRIVATE);
		
		if (sp != null) {
			
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			
			return;
		}
		
		final String action = intent.getAction();
		
		if ((Audio165368_PlaylistManager.ACTION_LOAD).equals(action)) {
			
			
			
			// Load the playlist
			
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(Audio165368_PlaylistManager.EXTRA_FILENAME);
			// Without the extra, a playlist file older than 86400000 ms, that is 24 hours, counts
			// as stale.
			long maxAgeMillis = intent.getLongExtra(Audio165368_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((filename == null) || ("").equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				
				// Returns null on failure, staleness or cancellation, leaving the reason in
				// status.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three flags means a cancel came in during the load, and it overrides
				// whatever loadPlaylist returned.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (loadedPlaylist != null) {
						
					broadcastPlaylistLoaded(loadedPlaylist, filename);
						
				} else {
						
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries
					// it.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			
		} else if ((Audio165368_PlaylistManager.ACTION_EXPAND).equals(action)) {
			
			
			
			// Expand the playlist
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// Expansion works on the playlist made current by an earlier load or
			// setCurrentPlaylist, copying its id, name, folder, author, description and artwork.
			Playlist currentPL = Audio165368_PlaylistManager.currentPlaylist;
			if (currentPL == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPL.id;
			
			// Get all the parameters
			int filesedResourceId = intent.getIntExtra(Audio165368_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(Audio165368_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(Audio165368_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(Audio165368_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Audio165368_PlaylistManager.EXTRA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra(Audio165368_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns off saving; a null one is still passed on, and savePlaylist
			// then reports ERROR_SAVING.
			if (("").equals(filename)) {
				
				saveAfterExpanding = false;
			}
			
			// Check for cancellation before the actual expansion process
			// starts
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPL.id);
			} else if (currentPL != null) {
				Resources res = getResources();
				if (res != null) {
					// Assigned to the field before expand runs so a cancel intent or onDestroy can
					// reach it mid-expansion.
					expander = new Playlist.PlaylistExpander(
						currentPL.id,
						currentPL.name);
					
					if (expander != null) {
						
						String[] fileses = res.getStringArray(filesedResourceId);
						String[] titles = res.getStringArray(titlesResourceId);
						String[] descriptions = res.getStringArray(descriptionsResourceId);
						String[] trackTypes = res.getStringArray(trackTypesResourceId);
						
						expander.path = currentPL.folder;
						expander.author = currentPL.author;
						expander.description = currentPL.description;
						expander.artwork = currentPL.artwork;
						playlist = expander.expand(
							fileses, 
							titles, 
							descriptions, 
							trackTypes).build();
					}
				}
			}
			
			// Check for cancellation before broadcasting results
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				// When saving follows, status moves on to SAVING and then SAVED or ERROR_SAVING,
				// so EXPANDED is the final state only when no save was asked for.
				setStatus(PlaylistStatus.EXPANDED);
				broadcastPlaylist(playlist);
				
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ((Audio165368_PlaylistManager.ACTION_SAVE).equals(action)) {
			
			
			
			// Save the playlist
			
			
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
			Playlist playlist = Audio165368_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(Audio165368_PlaylistManager.EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
			
		} else if ((Audio165368_PlaylistManager.ACTION_CANCEL).equals(action)) {
			
			// Cancellation is handled in onStartCommand
		}
	}
	
	
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field so a cancel intent or onDestroy can mark this load cancelled while
		// it runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taken before loading, so file age is measured from when the request started.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
					
				// A cancelled load leaves status at LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The loading may have been canceled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
					
					// Example with the default max age 86400000: a timestamp 90000000 ms old gives
					// fileAge 90000000 > 86400000, so stale; a timestamp in the future gives a
					// negative age, also stale.
					final long fileAge = now - loader.timestamp;
					
					// A max age of zero or less turns the staleness check off.
					if (maxAgeMillis > 0L
						&& (fileAge < 0L || fileAge > maxAgeMillis)) {
						
						// Stale file
						// Return playlist=null and the status set as STALE
						setStatus(PlaylistStatus.STALE);
						
					} else {
					
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast carrying that filename.
		if (playlist == null || filename == null || ("").equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader left from loading; onDestroy skips cancelling it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {	
					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	
	
	/**
	 * These static checks read the persisted status, which outlives the service, so they report
	 * the last recorded step even when nothing is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(
			("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager"),
			Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
		
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	
	
	/**
	 * Nothing is broadcast for a null playlist; otherwise it becomes current before the intent is
	 * sent.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		
		Intent intent = new Intent();
		intent.setAction(Audio165368_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (playlist != null) {
			Audio165368_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Audio165368_PlaylistManager.EXTRA_FILENAME, filename);
			this.sendBroadcast(intent);
		}
	}
	
	
	
	
	private void broadcastPlaylist(Playlist playlist) {
		
		Intent intent = new Intent();
		intent.setAction(Audio165368_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (playlist != null) {
			Audio165368_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Audio165368_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.sendBroadcast(intent);
		}
	}
	
	
	
	
	private void broadcastPlaylistNotLoaded(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(Audio165368_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio165368_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio165368_PlaylistManager.EXTRA_FILENAME, filename);
		this.sendBroadcast(intent);
	}
	
	
	
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(Audio165368_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio165368_PlaylistManager.EXTRA_FILENAME, filename);
		this.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Filename and playlist id are added only when non-null; EXTRA_STATUS always carries the
	 * current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Audio165368_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio165368_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio165368_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio165368_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	
	
	
	public Audio165368_PlaylistManager() {
		
		super("Audio165368_PlaylistManager");
	}
	
	
	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * load or expansion already under way on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ((Audio165368_PlaylistManager.ACTION_CANCEL).equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					
					// The loader is cancelled by setting its state directly; the expander has a
					// cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super here and later reaches onHandleIntent, where
		// that action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	
	
	
	@Override
	public void onDestroy() {
		
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null 
			&& (loader.isPending() || loader.isRunning())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null 
			&& (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	/**
	 * Action, extra and broadcast keys shared with callers and receivers; ACTION_CANCEL is acted
	 * on in onStartCommand.
	 */
	static public final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.LOAD";
	static public final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.EXPAND";
	static public final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.CANCEL";
	static public final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";	// default 86400000L
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
	static public final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.ERROR";
}
