/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result goes into the static playlist field, which other code reads with getPlaylist. Every
 * status change is also written to a private SharedPreferences file, so the static helpers can
 * report progress without a service reference. Outcomes are sent out as broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, because a queued intent would only be handled
 * after the running job finished; it marks the current loader or expander as cancelled.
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
import com.eldevio.masterkicauburungoffline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165380_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so a loaded or expanded playlist stays available after this service stops, for as
	 * long as the process lives.
	 */
	private static Playlist playlist;

	public Audio165380_PlaylistManager() {
		super("Audio165380_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio165380_PlaylistManager.playlist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. setStatus always stores an enum name(), so
	 * valueOf normally finds a match; any other stored string would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					settings.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, and as saving in isSaving, since an expand request may
	 * save its result afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is still passed to super below and queued, but onHandleIntent does nothing with
		// it. The cancelled flag is never cleared, so later LOAD or EXPAND intents handled by this
		// same instance also report cancellation.
		if (   (intent != null)
				&& "com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while saving, so a save that is in progress is left
		// to run.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = LoaderState.CANCELLED;
				}
			}
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filepath = intent.getStringExtra(
						"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is one day; a value of 0 or less
				// turns the staleness check off.
				long maxAgeMillis = intent.getLongExtra(
						"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// With a null or empty path, the ERROR broadcast carries no filename extra.
				if ((filepath == null) || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
				else {
					Playlist temp = loadPlaylist(filepath, maxAgeMillis);
					// NOTE: don't broadcast results if cancelled
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
					else if (temp == null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(
								"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(
								"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS",
								status.name());
						messageIntent.putExtra(
								"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
								filepath);
						sendBroadcast(messageIntent);
					}
					else {
						Intent messageIntent = new Intent();
						messageIntent.setAction(
								"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (temp != null) {
							// On success the status is already FRESH, and the shared playlist is
							// replaced only now.
							playlist = temp;
							messageIntent.putExtra(
									"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
									filepath);
						}
						sendBroadcast(messageIntent);
					}
				}
			}
			else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist temp = null;
				// Expanding works on the playlist already held in memory, so LOAD must have
				// succeeded first.
				Playlist source = playlist;
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0, which expand cannot resolve.
					int filesResId = intent.getIntExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descrsResId = intent.getIntExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filepath = intent.getStringExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
					// A missing filename counts as non-empty here: "".equals(null) is false, so
					// the test passes. savePlaylist then rejects the null path and sends
					// ERROR_SAVING.
					boolean saveAfterExpanding = (   ("".equals(filepath) == false)
							&& intent.getBooleanExtra(
									"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else {
						temp = expand(source, filesResId, titlesResId, descrsResId, trackTypesResId);
					}
					// A cancelled expander wins over a null result, so a cancelled run reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (temp == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (temp != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(
									"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = temp;
							messageIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID", temp.id);
							sendBroadcast(messageIntent);
						}
						// The save changes the status again, from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(temp, filepath);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is in memory; savePlaylist handles a null playlist or
				// path by broadcasting ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filepath = intent.getStringExtra(
						"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filepath);
			}
			else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
		Playlist temp = null;
		// A new loader replaces store on each call, so a cancel or onDestroy acts on the current
		// job.
		store = new PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				store.load(this, filepath);
				// If cancelled, the status stays LOADING; onHandleIntent then sees the
				// cancellation and sets CANCELLED_LOADING.
				if (store.isCancelled()) {
					// Leave status unchanged
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = (now - store.timestamp);
					// A negative age, meaning a timestamp later than now, also counts as stale.
					// Example: with the default maximum of 86400000 and a timestamp 90000000 ms
					// before now, age is 90000000, which is over the limit, so the result is STALE
					// and null is returned.
					if ((maxAgeMillis > 0)
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						temp = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return temp;
	}

	private Playlist expand(
			Playlist source,
			int filesResId,
			int titlesResId,
			int descrsResId,
			int trackTypesResId) {
		Playlist temp = null;
		Resources res;
		if ((source != null) && ((res = getResources()) != null)) {
			// The expander takes the source's id and name, so the expanded playlist keeps the same
			// id that gets broadcast.
			expander = new PlaylistExpander(source.id, source.name);
			if (expander != null) {
				// All four ids must name string-array resources; otherwise getStringArray throws
				// Resources.NotFoundException, and it is not caught here.
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descrs = res.getStringArray(descrsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.description = source.description;
				expander.artwork = source.artwork;
				expander.author = source.author;
				expander.category = source.category;
				temp = expander.expand(files, titles, descrs, trackTypes).build();
			}
		}
		return temp;
	}

	private void savePlaylist(Playlist inputPlaylist, String filepath) {
		Intent messageIntent;

		if ((inputPlaylist == null) || (filepath == null) || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader assigned to store lets onDestroy see that a
			// save is running.
			store = new PlaylistLoader(inputPlaylist);
			if (store == null) {
				return;
			}
			else {
				try {
					store.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);
					messageIntent = new Intent();
					messageIntent.setAction(
							"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_SAVED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(
							"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
							filepath);
					sendBroadcast(messageIntent);
					// Returning here skips the error path below, which is reached only after an
					// IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}

	}

	/**
	 * The status is kept in memory for broadcasts and written under the same file and key that
	 * getStatus reads.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(
				"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferences = settings.edit();
			if (preferences != null) {
				preferences.putString(
						"STATUS",
						s.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows, and receivers calling getStatus see it.
				preferences.commit();
			}
		}
	}

	/**
	 * All failures share one ERROR action; the status extra tells which failure it was. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(
				"com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(
				"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS",
				status.name());
		if (filepath != null) {
			messageIntent.putExtra(
					"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
					filepath);
		}
		if (playlistId != null) {
			messageIntent.putExtra(
					"com.eldevio.masterkicauburungoffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(messageIntent);
	}

}
