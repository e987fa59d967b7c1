/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist lives in a static field that other code reads and replaces through
 * getPlaylist and setPlaylist. Each step records its status in a volatile field and under the
 * "STATUS" key of a private SharedPreferences file, so other components can poll progress through
 * getStatus and the is... helpers. Results go out as broadcasts with the default category,
 * carrying the filename or playlist id and, on failure, the status name. A cancel request is
 * caught in onStartCommand on the main thread and marks the active loader or expander cancelled
 * while the worker is still busy. Expansion works on whatever a previous load or setPlaylist left
 * in the static field, so one of those must come first.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165373_PlaylistManager extends IntentService {
	/**
	 * Replaced after a successful load or expand, and read as the input to expand and save;
	 * static, so it outlives this service instance.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value given to setStatus; the error and not-loaded broadcasts copy its
	 * name, and onDestroy checks it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; a new expander replaces it for each expand request.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the loader of the latest load or save, replaced on each one, so cancellation always
	 * reaches the most recent.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set only by a cancel request and never reset on this instance; checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio165373_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio165373_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// This file name must match the one setStatus writes to, or every read returns UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				st = PlaylistStatus.valueOf(status);
			}
		}
		return st;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here because an expand request with EXTRA_SAVE_AFTER_EXPANDING goes on to
	 * call savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so a write in progress is not cut off; otherwise a
		// running or pending load is marked CANCELLED directly through its state field.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored, and so is any action not matched below.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; zero or a negative value turns the
				// staleness check in loadPlaylist off.
				final long freshnessThreshold = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_THRESHOLD);
				// A null or empty filename sets ERROR_LOADING and broadcasts an error without
				// trying to load.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, freshnessThreshold);
					// Cancellation is checked after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read, and loadedPlaylist
					// stays as it was.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getPlaylist see
							// the new playlist; status stays FRESH as loadPlaylist set it.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// Status here is whatever loadPlaylist left, for example STALE for a file
						// older than the limit or NOT_FOUND; receivers tell them apart by
						// EXTRA_STATUS.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so the whole step works on one playlist even if setPlaylist replaces
				// the static field meanwhile.
				final Playlist playlistToExpand = loadedPlaylist;
				Playlist expanded = null;
				if (playlistToExpand != null) {
					final String id = playlistToExpand.id;
					// All four resource ids must be sent; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then refuses it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] trackFilenames = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata not passed to the constructor is copied over so the
								// built playlist keeps it.
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.annotation = playlistToExpand.annotation;
								expander.artwork = playlistToExpand.artwork;
								expanded = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result; id was read from the input playlist,
					// so the error still names it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the input before the broadcast and before any save, so
							// receivers and the saved file both get the expanded playlist.
							loadedPlaylist = expanded;
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(intentToBroadcast);
						}
						// Runs on the same worker thread, moving status through SAVING to SAVED or
						// ERROR_SAVING after EXPANDED was set.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
				}
				else {
					// With no loaded playlist the error carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist saveWhichPlaylist = loadedPlaylist;
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(saveWhichPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expansion still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf without a start id asks to stop the service even when requests are still
			// queued.
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String filename, final long freshnessThreshold) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Read before load so the time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// a stored playlist older than the threshold is reported as stale
					final long age = now - storage.timestamp;
					// A negative age means the stored timestamp lies ahead of the clock and also
					// counts as stale. Example: limit 86,400,000 and a file saved 25 hours ago
					// gives age 90,000,000, so STALE and null are returned.
					if (freshnessThreshold > 0 && (age < 0L || age > freshnessThreshold))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, which makes onDestroy leave this loader
			// running.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentToBroadcast = new Intent();
				intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intentToBroadcast);
				// Skips the error path below, which every other outcome reaches.
				return;
			}
			catch (final IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then commit writes the preference synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intentToBroadcast);
	}
	
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; the int product fits in an int before widening
	 * to long.
	 */
	private static final long DEFAULT_FRESHNESS_THRESHOLD = 60 * 60 * 24 * 1000;
	/**
	 * Senders and receivers elsewhere must use these exact extra, action and broadcast strings.
	 */
	private static final String EXTRA_FILENAME = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers filter on these action
	 * strings.
	 */
	private static final String BROADCAST_ERROR = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.eldevio.masterkicauburungoffline.Audio165373.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
