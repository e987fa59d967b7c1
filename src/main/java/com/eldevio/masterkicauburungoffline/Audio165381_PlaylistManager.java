package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread. The current status is persisted in shared preferences and
 * results are reported through broadcasts.
 */
public class Audio165381_PlaylistManager extends IntentService {

	/*--[ 1. CONSTANTS ]----------------------------------------------------*/

	/** Playlist manager actions. */
	private static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.SAVE";

	/** Other constants */
	private static final String SHARED_PREFS_KEY = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/** Broadcast action Strings */
	public static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Intent extra keys */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/*--[ 2. MEMBERS / ACCESSORS / MUTATORS ]-------------------------------*/

	/** Current playlist */
	private static Playlist currentPlaylist;

	/** For keeping track of the current expander / loader - to allow cancel */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Playlist operations can/should be canceled at any time if this is true. */
	private volatile boolean cancelled;

	/** Hold the current status in memory for playlist loading / expanding */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*--[ 3. SYSTEM FUNCTIONS ]---------------------------------------------*/

	public Audio165381_PlaylistManager() {
		super("Audio165381_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		/*
		 * If a playlist loader or expander is still doing something, cancel
		 * it. A running loader is left alone while saving.
		 */
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader field holds the saving loader, so it is skipped here; the
			// expander below is cancelled whatever the status.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Marking the state directly, rather than calling a cancel method, stops a
					// pending or running load while the service is being destroyed.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*--[ LOAD ACTION ]-------------------------------------*/
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 * Default max age of a stored playlist is 1 day
				 * (24 hrs = 86,400,000 millisecs).
				 */
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading altogether and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any one of the three cancel flags counts as a cancel, including one set by
					// ACTION_CANCEL while loadPlaylist() was blocking this worker thread.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on a successful,
						// uncancelled load, so a failed or stale load keeps the previous one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is the one loadPlaylist() left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				/*--[ EXPAND ACTION ]-----------------------------------*/
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException on this thread.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist() rejects null names and
					// then reports ERROR_SAVING.
					boolean save = (!"".equals(filename));
					save = (save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Once an ACTION_CANCEL has been seen, this instance refuses every later
					// expand, since the flag is never reset.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist so the expanded
								// playlist keeps its date, version, description and author.
								playlistExpander.date = playlist.date;
								playlistExpander.version = playlist.version;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expand() wins over a non-null result, and the expanded
					// playlist is then discarded.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The playlist is saved only after the expanded broadcast, so receivers
						// see EXPANDED before the SAVING status is written.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				/*--[ SAVE ACTION ]-------------------------------------*/
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*--[ CANCEL ACTION ]-------------------------
				 * Cancelled in onStartCommand().
				 */

			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// The cancel runs here on the main thread because onHandleIntent() handles one intent at a
		// time and would only reach a queued CANCEL after the running work ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() leads to onDestroy(), which cancels any work still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*--[ 4. GENERAL METHODS ]----------------------------------------------*/

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Loads a playlist from an internal storage file using PlaylistLoader.
	 * 
	 * @param filename
	 *            The name of the file to load.
	 * @param maxAgeMillisecs
	 *            Max allowable age of a stored playlist, in milliseconds. If
	 *            the stored playlist's age does not fall within this range,
	 *            the playlist will not be returned. Zero or less disables the
	 *            check.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before the file is loaded, so a slow load does not add to the
				// measured age.
				long curr = System.currentTimeMillis();
				/*
				 * This may throw an IOException, which is handled below.
				 */
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = (curr - playlistLoader.timestamp);
					// A negative age means the stored timestamp lies in the future, and that is
					// also treated as stale. With the default of 86,400,000 ms, a playlist saved
					// 90,000,000 ms ago is STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the supplied playlist to a file using a PlaylistLoader.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            Name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING, and so does a
		// failed save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, which is why onDestroy() leaves the loader
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// The return skips the shared error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and persists the current status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so another component calling getStoredStatus()
				// straight afterwards reads this value. This is acceptable here because the call
				// runs on the worker thread.
				e.commit();
			}
		}
	}

	/*--[ 5. STATIC METHODS ]-----------------------------------------------*/

	/**
	 * Loads/retrieves the current global playlist object.
	 * 
	 * @return The current global playlist object. Could be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last persisted status.
	 * 
	 * @param context
	 * @return The stored PlaylistStatus, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (p != null) {
			if (p.contains(STATUS_KEY)) {
				// valueOf() throws if the stored name matches no PlaylistStatus constant.
				result = PlaylistStatus.valueOf(p.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Sets the current global playlist object.
	 * 
	 * @param playlist
	 *            The Playlist object to set globally.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status, so they work from other components without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
	}

}
