/*
 * Runs playlist work on a background worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a full playlist from string-array resources, and SAVE writes one out. Each
 * step writes its status to private shared preferences, so the static isLoading/isBusy/isExpanding
 * checks can read it from any context, and each step announces its outcome with a broadcast. The
 * static currentPlaylist is filled by a successful LOAD or EXPAND (or by setCurrentPlaylist), and
 * EXPAND and SAVE read it, so one of those must come first. CANCEL is handled at once on the main
 * thread by flagging the loader and expander that the worker is using.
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

public class Audio165359_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; readers outside the service use
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio165359_PlaylistManager() {
		super("Audio165359_PlaylistManager");

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns a playlist only if the load was not cancelled, did not fail and is fresh, and null
	 * otherwise. A cancelled load sets no status here, because the caller reports
	 * CANCELLED_LOADING. A maxAge of 0 or less turns the age check off, and a negative age
	 * (timestamp later than now) counts as stale. For example, with maxAge 86,400,000 and a file
	 * saved 25 hours earlier, age is 90,000,000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not add to the
				// age.
				long currTime = java.lang.System.currentTimeMillis();
				loader.load(this, playlistName);
				//User cancelled?
				if (! loader.isCancelled()) {
					if (! loader.hasFailed()) {
						long age = currTime - loader.timestamp;
						if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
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
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast that carries
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if ((playlist == null) || (playlistName == null) || "".equals(playlistName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistName);
			setStatus(PlaylistStatus.SAVED);
			
			//Broadcast playlist save action
			Intent queryIntent = new Intent();
			queryIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
			queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", playlistName);
			sendBroadcast(queryIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so a static readStatus call sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers must handle their
	 * absence.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		//Broadcast an error with the current status
		Intent queryIntent = new Intent();
		queryIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.ERROR");
		queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
		queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) {
			queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", playlistName);
		}
		if (playlistId != null) {
			queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(queryIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * LOADING does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Will be called asynchronously by Android in the order the Intents are received.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistName = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeInMillis = intent.getLongExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if ((playlistName == null) || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistName, maxAgeInMillis);
				// && binds tighter than ||, so any one of the three cancellation signals is
				// enough.
				if (cancelled || (loader != null) && loader.isCancelled() ||
						(expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistName, null);
				}
				else if (playlist == null) {
					//Broadcast playlist not loaded
					Intent queryIntent = new Intent();
					// The STATUS extra tells receivers why no playlist came back: NOT_FOUND, STALE
					// or ERROR_LOADING.
					queryIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
					queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS", status.name());
					queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", playlistName);
					sendBroadcast(queryIntent);
				}
				else {
					if (playlist != null) {
						//Broadcast playlist loaded
						Intent queryIntent = new Intent();
						queryIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_LOADED");
						queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver that calls getCurrentPlaylist gets the
						// new playlist.
						currentPlaylist = playlist;
						queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", playlistName);
						sendBroadcast(queryIntent);
					}
				}
			}
			else if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist = false;
				// With no current playlist the request falls through to ERROR_EXPANDING with no
				// filename or id.
				Playlist originalPlaylist = currentPlaylist;
				if ((originalPlaylist != null)) {
					String playlistId = originalPlaylist.id;
					int filesResId = 
							intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
							intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = 
							intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = 
							intent.getIntExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistName = 
							intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off. A null name still lets
					// SAVE_AFTER_EXPANDING through, and savePlaylist then rejects it.
					if (! "".equals(playlistName)) {
						savePlaylist = intent.getBooleanExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a CANCEL that arrives
							// during expand can reach it.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// The expanded playlist copies the original's id, name and
								// metadata, and only the tracks come from the resource arrays.
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								expander.artwork = originalPlaylist.artwork;
								playlist = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}

					// Checked after expand returns, because a cancel can happen while it runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						//Broadcast playlist expansion
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							//Broadcast playlist generated
							Intent queryIntent = new Intent();
							queryIntent.setAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							queryIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(queryIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, playlistName);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistName = 
						intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none has been loaded or expanded, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistName);
			}
			else {
				// CANCEL still reaches this queue, because onStartCommand passes every intent to
				// super, but its work is already done by then.
				if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.CANCEL".equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread when the intent arrives, not behind the queued work, so
			// it can interrupt a load or expansion in progress.
			if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.CANCEL".equals(action)) {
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
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
