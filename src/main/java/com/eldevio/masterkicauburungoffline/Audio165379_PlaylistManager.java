package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never
 * overlap, while CANCEL is acted on in onStartCommand on the main thread.
 */
public class Audio165379_PlaylistManager extends IntentService {

	/** Status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * Getter for the current playlist
	 * @return The current playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Setter for the current playlist
	 * @param playlist the new playlist
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/** Playlist loader */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;
	/** Set when a cancel request has been received */
	private volatile boolean cancelled;
	
	
	/**
	 * Load the current status being stored in the permanent storage
	 * @param ctx Application context
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name and key as setStatus; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		SharedPreferences prefs = ctx.getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if(null != prefs && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	/**
	 * Asynchronous service to handle playlists
	 * Send to it actions to load, save, expand or stop handling a playlist
	 */
	public Audio165379_PlaylistManager() {
		super("Audio165379_PlaylistManager");
	}

	
	/**
	 * Test if the status is expanding
	 * @param ctx Application or activity context
	 * @return TRUE if the status is expanding, FALSE otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	
	/**
	 * Test if the status is loading or expanding.
	 * @param ctx Application or activity context
	 * @return TRUE if the status is loading or expanding, FALSE otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	
	/**
	 * Test if the status is saving or expanding.
	 * @param ctx Application or activity context
	 * @return TRUE if the status is saving or expanding, FALSE otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(null == loader) return null;
		
		try {
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				// Measured from before the read, so time spent reading does not count toward the
				// age.
				final long age = now - loader.timestamp;
				// A max age of zero or less disables the check; a timestamp in the future gives a
				// negative age and is treated as stale. Example: a max age of 86400000 accepts a
				// file written up to 24 hours before now.
				if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Set the new status 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Updated before the commit so a broadcast sent right after carries the new status.
		status = newStatus;
		
		// Store the status in permanent storage
		SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager", 
				Context.MODE_PRIVATE);
	
		if(null != prefs) {
			SharedPreferences.Editor e = prefs.edit();
			if(null != e) {
				e.putString("STATUS", newStatus.name());
				// Synchronous commit so readers in other components see the status as soon as this
				// returns.
				e.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename fails fast and broadcasts the error without touching
		// storage.
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader) return;
		
		try {
			loader.save(this, filename);
		} catch(IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// The playlist has been successfully saved
		setStatus(PlaylistStatus.SAVED);
		
		// Notify of the results
		final Intent i = new Intent();
		i.setAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(i);
	}
	
	/**
	 * Notify some error occurred
	 * @param filename Filename involved in the operation where the error occurred
	 * @param id Id of the playlist involved in the operation where the erro occurred
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it is at broadcast time, so setStatus must be called before this.
		i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());
		if(null != filename) 
			i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
		if(null != id)
			i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(i);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a loader that is still pending or running is
		// marked cancelled.
		if(PlaylistStatus.SAVING != status && null != loader && 
			(loader.isPending() || loader.isRunning()))
		{
			// Setting the state directly is the only cancellation route for the loader; the
			// expander has its own cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != expander && ((expander.isPending() || expander.isRunning()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can arrive after the process is restarted; it is ignored.
		if(null == intent) return;

		final String action = intent.getAction();
		
		
		if("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.LOAD".equals(action)) {
			
			Playlist p = null;
			
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
			// from the moment the work starts.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
			// Default maximum age is 86400000 ms, which is 24 hours.
			final long maxAgeMillisecs = intent.getLongExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			
			if(null == filename || "".equals(filename)) { 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				p = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any cancel signal overrides the result, even when a playlist was produced, and
				// currentPlaylist is left unchanged.
				if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					// The worker was signaled to stop
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else if(null != p) {
					// Load successful
					
					if(null != p) {
						// Notify of the results
						final Intent i = new Intent();
						i.setAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set as the current playlist
						currentPlaylist = p;
						
						// Pass the filename of the playlist as an extra
						i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(i);
					}
				} else {
					// Failed to load the playlist
					// Broadcast the reason
					
					final Intent i = new Intent();
					i.setAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING if the read was cancelled.
					i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(i);
				}
			}
		}
		else if("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.EXPAND".equals(action)) {
			
			Playlist p = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Reads a local snapshot so a concurrent setCurrentPlaylist cannot change the playlist
			// during expansion.
			Playlist playlist = currentPlaylist;
			if(null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
			String id = playlist.id;
				
			// Missing resource ids default to 0, and getStringArray throws for an id that does not
			// exist.
			final int filesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			final int namesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int imagesResId = intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = 
				!"".equals(filename) &&
				intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				if(playlist != null) {
					final Resources res = getResources();
					if(null != res) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if(null != expander) {
							final String[] files = res.getStringArray(filesResId);
							final String[] names = res.getStringArray(namesResId);
							final String[] descr = res.getStringArray(descrResId);
							final String[] images = res.getStringArray(imagesResId);
							
							// Playback settings are carried over so the expanded playlist resumes
							// in the same state.
							expander.shuffleMode = playlist.shuffleMode;
							expander.position = playlist.position;
							expander.repeatMode = playlist.repeatMode;
							expander.order = playlist.order;
							
							p = expander.expand(files, names, descr, images).build();
						}
					}
				}
			}
				
			// Checked after expansion because a CANCEL handled on the main thread can arrive while
			// expand is running.
			if(null != expander && expander.isCancelled()) {
				// The operation was signaled to stop
				
				// Broadcast the reason
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else {
				if(p != null) {
				
					setStatus(PlaylistStatus.EXPANDED);
					
					if(p != null) {
						// Notify of the results
						final Intent i = new Intent();
						i.setAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
						sendBroadcast(i);
					}
					
					// Saving happens after the EXPANDED broadcast, so listeners see EXPANDED and
					// then SAVING or SAVED.
					if(saveAfterExpanding) {
						savePlaylist(p, filename);
					}
					
				} else {
					// Failed to expand the playlist
					// Broadcast the reason
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			}
			
		} // Playlist expand action
		else if("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.SAVE".equals(action)) {
			// Redundant for valid input, because savePlaylist sets SAVING again; for invalid input
			// it sets ERROR_SAVING instead.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, filename);
		}
		else if("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			final String action = intent.getAction();
			// Handled here rather than queued, so cancellation reaches work already running on the
			// worker thread.
			if("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(null != loader) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				// The cancelled flag stays set on this instance, so intents still queued see it
				// and end as cancelled.
				stopSelf();
			}
		}
		
		// The super call still enqueues CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
