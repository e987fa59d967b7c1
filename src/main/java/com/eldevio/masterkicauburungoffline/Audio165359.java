/*
 * Runs the screen for one audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and sends play, pause, seek, skip, shuffle and repeat requests to AudioService,
 * which it binds in onStart and unbinds in onStop. The activity keeps its own Playlist and hands
 * it to the service, or adopts the service's instance when the two match, and most playback UI
 * updates are gated on isPlayingCurrentPlaylist. Broadcast receivers registered in onStart bring
 * playback state, now-playing text and playlist load or expand results back into the views.
 * Context menu actions set a track as ringtone, notification or alarm sound after a write-settings
 * step and a storage-permission step, share it, manage cached downloads, or open a track info
 * dialog filled by background tasks. Shuffle and repeat modes persist in a shared preferences
 * file, while the list scroll position persists in the activity's own preferences.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio165359 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; clicks and broadcasts can
     * arrive before the bind completes, so nearly every use is null-checked first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds; onServiceDisconnected also clears it.
     */
    private boolean serviceBound;
    /**
     * Marks that a bind request is already out, so onStart does not bind a second time while the
     * connection is still pending; playTrack sets it too and onStop clears it.
     */
    private boolean serviceStarted;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed; the progress spinner is installed as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's copy of the track list; after onServiceConnected or a playlist broadcast it
     * may be the very same instance the service holds, so changes here can show up in the service
     * too.
     */
    private Playlist playlist;
    private PlaylistLoadTask progressHelper;
    private PlayerType playbackSource;
    /**
     * Views below are found lazily with findViewById; titleView and seekBar are nulled in onStop
     * so the next lookup gets the current views, and playTrack nulls titleView so updateSeekBar
     * refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int layoutBackgroundColor;
    /**
     * Starts at -1 and is filled with the AccentColors default index in onCreate; the share
     * actions use it for their fallback text.
     */
    int defaultColor;
    /**
     * Last text passed to setTrackTitle; it is saved and restored across recreation and compared
     * with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * -1 means no permission flow is pending; otherwise it holds the context menu group (1
     * ringtone, 2 notification, 3 alarm) waiting for a permission answer.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position picked in the context menu, which later becomes the which
     * argument of setAsRingtone; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * One Toast is reused so that a quick series of messages replaces the previous text instead of
     * queueing.
     */
    private Toast toast;
    /**
     * Tints for the transport controls and for the shuffle/repeat indicators; both start with the
     * same constant until applyThemeColors replaces them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Gate the context menu entries and the share action; each is set true in the constructor and
     * checked again when the menu item is handled.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareAction;
    /**
     * Next visibility the blink runnable will apply to the current time view; it flips on every
     * run.
     */
    private boolean statusVisible;
    /**
     * Created in the constructor on the thread that builds the activity; task callbacks and error
     * paths post dialog work through it.
     */
    private final Handler handler;
    /**
     * True when a progress spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it later and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * When false the refresh item is removed from the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; decides between loading a
     * saved playlist and building one directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once, either when the service connects or when the list
     * view is refreshed.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The trackInfo fields hold the contents of dialog 2; they are saved in onSaveInstanceState so
     * the dialog can be drawn again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved under GettingTrackInfo so that preparing dialog 3
     * after recreation starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read off the UI thread; isDifferentHtml compares a live item's
     * uri against it.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Wraps a runnable that toggles the current time view, giving a blinking time display while
     * playback is active.
     */
    private BlinkRunner blinkHelper;
    /**
     * Self-rescheduling runnable that moves the seek bar once a second during playback.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until dialog 2 is first created.
     */
    private View trackInfoView;

    /**
     * Sets defaults and builds the runnables and service connections; none of them touch views
     * here, because views exist only after setContentView.
     */
    public Audio165359() {
        defaultColor = -1;
        playbackSource = PlayerType.STREAM;
        // Placeholder tints used until applyThemeColors derives real ones from the theme or the
        // toolbar swatch.
        activeColor = -536870913;
        inactiveColor = -536870913;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareItem = true;
        showShareAction = true;
        statusVisible = false;
        handler = new Handler();
        lastRotation = -1;
        // Reads the service position into the seek bar and current time text, then reposts itself
        // 1000 ms later only while the service reports playing, so the loop ends by itself after a
        // pause or stop; updateSeekBar starts it again.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 means the service has none to report; the time text
                        // then falls back to 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormat.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
        // Binding to AudioService ends here: the activity either adopts the service's playlist or
        // hands over its own, then refreshes the seek bar and the mode indicators.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder wraps the service in a reference held in serviceRef; get() yields the
                // running AudioService instance.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Called after audioService is assigned, because updateSeekBar reads state from
                // the service.
                updateSeekBar();
                // A paused service should not blink the time view, so the blink runner is stopped.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }

                // If the service already holds a non-empty list that matches ours, its instance is
                // adopted so both sides share cursor and state; an empty service receives ours; a
                // non-matching non-empty service list is left alone and keeps playing.
                if (playlist != null && audioService != null) {
                    Playlist playlistPlus = audioService.getPlaylist();
                    if (playlistPlus != null && playlistPlus.size() != 0) {
                        if (playlist.matches(playlistPlus)) {
                            playlist = playlistPlus;
                            // The retry count is reset to 0 and auto start turned off every time the
                            // playlist is handed over or adopted; the same pair is written
                            // everywhere the service's playlist is set.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistPlus);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending refresh starts track 0 once the service is available, then the
                    // flag is cleared so it fires only once.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                // Indicators are drawn from the stored preference values, which getShuffleMode and
                // getRepeatMode read first.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // On connect the cache service is asked to load its cache file for this screen; on
        // disconnect progressHelper is dropped as well.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                cacheService.requestCache("Audio165359_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                progressHelper = null;
            }
        };
        // Each run flips the current time view between visible and invisible using statusVisible.
        blinkHelper = new BlinkRunner(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (statusVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    statusVisible = !statusVisible;
                }

            }
        });
    }

    /**
     * Builds the share text for a track: title, then a bracketed list of the non-empty artist,
     * album and year values, then the uri for remote items. Example: title Song, artist A, empty
     * album, year 2001 gives Song (A, 2001); a remote item adds a space and its uri.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String station = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasStation = station != null && station.length() > 0;
                // Separators are written only between present values, so no leading or doubled
                // comma appears.
                if (hasArtist || hasAlbum || hasStation) {
                    listeningText = listeningText + " (";
                    if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasAlbum) {
                            listeningText = listeningText + ", " + album;
                        }

                        if (hasStation) {
                            listeningText = listeningText + ", " + station;
                        }
                    } else if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasStation) {
                            listeningText = listeningText + ", " + station;
                        }
                    } else if (hasStation) {
                        listeningText = listeningText + station;
                    }

                    listeningText = listeningText + ")";
                }

                // Remote items also carry their uri so the shared text points at the stream or
                // file.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }

                    listeningText = listeningText + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }

        // The result is always wrapped by the listening_to format string, even when the inner text
        // is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access is confirmed; it stores
     * the request so a later callback can continue, then either asks for storage permission or
     * calls setAsRingtone right away.
     */
    private void checkStoragePermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // A result other than 0 (PERMISSION_GRANTED) means the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform wants a rationale, a confirm dialog is shown first: OK (-1,
            // BUTTON_POSITIVE) asks for the permission with the stored code, while Cancel (-2) or
            // dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio165359.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case -2:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: request codes map to sound types 1 to 1 (ringtone), 2 to 2
            // (notification) and 3 to 4 (alarm), the values getRingtoneTypeName accepts; any other
            // code does nothing before the pending state is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(ringtoneType, 1);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, 2);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, 4);
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.LOAD", (Uri) null, this, Audio165359_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165359_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Final step of the live-stream info path and the fallback for failures: it clears the task
     * and pending item at once, so a save taken now will not restart the fetch, and posts the
     * dialog work to the handler.
     */
    private void showTrackInfoLater(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog is opened.
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that shared empty
                    // instance, or null, skips the stream statistics.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example Station, blank line, Song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics are built one line each: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which reads the fields set above,
                    // so they must be assigned before this call.
                    showDialog(2);
                    isDifferentHtml(item.uri);

                }
            });
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
     * the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance, it was already shuffled above;
                // shuffling it again is skipped.
                boolean requiresShuffle = true;
                if (playlist != null) {
                    requiresShuffle = !audioPlaylist.isSameInstance(playlist);
                }

                if (requiresShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Mode 0 is MODE_PRIVATE; this shared file is also read by getShuffleMode and
        // getRepeatMode, and the enum name is stored under PLAYLIST_MODE.
        SharedPreferences preferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service and on the local playlist separately, because the two may be
     * different instances, then saves it under REPEAT_MODE in the shared file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Both buttons get the same listener, which tells them apart by the which value (-1 positive,
     * -2 negative).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons; pause appears only when playing is true and
     * the service is on this activity's playlist, so a service playing another list leaves the
     * play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null url that differs from lastHtml; a null url gives false.
     */
    private boolean isDifferentHtml(String url) {
        boolean isDifferent = false;
        if (url != null && !url.equals(lastHtml)) {
            isDifferent = true;
        }

        return isDifferent;
    }

    /**
     * Needs a bound cache service and a non-empty url; the answer is whether the cache's target
     * file for that url exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getTargetPath(url)).exists();
    }

    /**
     * First step of the set-as-sound flow when the system setting is not writable: after
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case -2:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Carries the service's current track over into the given playlist and hands it to the service.
    private void restoreServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Preparation call made before any comparison between the two playlists.
                Playlist.prepare();
                // When the service already holds this activity's instance, there is no index to
                // carry over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A playlist that does not match the new one is left with the service, which
                    // keeps playing it; nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an item, then by uri. Example: service index 2 but the playing item sits
                    // at 5 in the new list, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the list leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list reports the same state as the one
                // it replaces.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist reaches this line directly and simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Derives the active tint from the toolbar theme, or takes the swatch color when one is given
     * (-1 means none), then derives the inactive tint from it and applies both to the controls.
     */
    private void applyThemeColors(int spectrumColor) {
        int theme;
        if (spectrumColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeColor = spectrumColor;
        }

        // The inactive tint starts equal to the active one and is only changed when a toolbar
        // theme resolves.
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active tint by mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }

    }

    /**
     * which is a playlist position and ringtoneType is 1, 2 or 4; the checks below refuse missing
     * storage, live streams and ringtones on devices without telephony before the work is passed
     * to SetRingtoneService.
     */
    private void setAsRingtone(int which, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED, which means external storage is
        // readable and writable.
        if (!"mounted".equals(state)) {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, so even this error
            // branch needs a valid type.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(which)) {
                item = playlist.getItem(which);
            }

            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service does the actual file copy and setting; it receives the item, the
                    // playlist folder for asset paths, and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts playback at
     * trackIndex, binding first when the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter, so with no adapter nothing is played even though the
        // cursor moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play action is taken from the service and the intent explicitly targets the
            // service class.
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar set the title from the service's
            // now-playing text.
            titleView = null;
            // When not bound, the bind is made and onServiceConnected updates the seek bar; when
            // bound, it is updated now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * Maps 1, 2 and 4 to ringtone, notification and alarm labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Starts a full rebuild of the playlist: a skeleton playlist with the current modes is
     * registered with the manager, and the track resource array ids go in the intent so the
     * service can expand and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio165359_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio165359/playlist_637665_643741_165359";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The manager must hold the skeleton before the expand intent is sent, because the service
        // works on the manager's current playlist.
        Audio165359_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165359_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165359_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165359_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165359_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165359_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.showProgressIndicator();
    }

    /**
     * statusText is recorded even when the view is not found, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; it then scrolls to
     * the position saved by savePlaylistState and may start a pending first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165359);
                recyclerView.setAdapter(audioListAdapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the activity's own private file, separate from the shared mode
            // file; listIndex defaults to 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending) {
                boolean samePlaylist = false;
                if (playlist != null && audioService != null) {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on a different playlist; a service paused on this list is
                    // left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }

                    // The flag is cleared only when both playlist and service exist, so otherwise
                    // onServiceConnected can still act on it.
                    refreshPending = false;
                }
            }

        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException on
     * an unknown stored name. The playlist, the service and OFF serve as fallbacks when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playback state name and current index when a
     * playlist exists; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, for example with an empty list, so 0 is
            // stored instead.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Compares by matches, not by identity, so a service holding an equal but separate playlist
     * instance still counts as playing this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.matches(audioPlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions are treated as writable.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * 0 is PHONE_TYPE_NONE; if no TelephonyManager is returned the device is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tmgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tmgr != null && tmgr.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * With the menu item present the spinner layout becomes its action view; without it,
     * refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }

    }

    /**
     * Removes the spinner and clears the deferred request so a later menu creation does not bring
     * it back.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on each call, enables it only while the service plays this
     * playlist, fills max, position and both time texts, and starts the once-a-second updater
     * while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, duration and position are not read; only the
                // progress is reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when titleView was cleared, as
                    // playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags act, and they seek only
                // when the service plays this playlist, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null on this branch, checked by the enclosing condition.
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the seek bar is shown but cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager must hold the playlist before the SAVE intent runs, since the service saves the
     * manager's current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.action.SAVE", (Uri) null, this, Audio165359_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165359_playlist.json");
        Audio165359_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }

    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and the item id is the playlist position, for example group 4 and id 3 to share the
     * fourth track; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen; if access was granted
     * and a request is still pending, the flow continues with the storage check, otherwise the
     * pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons; play, pause and stop act only when the
     * service is bound, while prev and next fall back to moving the local cursor when the service
     * plays something else.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index sent
                    // refers to this list; PLAYER_TYPE 0 goes with it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The service is not on this playlist, so only the local cursor moves and the
                    // rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // own message.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles the entries added in onCreateContextMenu and further groups 11 to 19 for cache and
     * playback control; the item id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        // An item id of -1 carries no position, so it goes to the base class.
        if (position != -1) {
            Intent intent;
            AudioItem audioItem;
            Intent cacheIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        // Setting a sound needs write-settings access first and storage permission
                        // second; without the first, the settings flow runs and resumes through
                        // onActivityResult.
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = this.buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    // When the built text is empty, a name from AccentColors for
                                    // defaultColor is used instead.
                                    text = this.getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info is shown by opening the progress dialog; onPrepareDialog(3) starts
                // the fetch for pendingTrack.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live item with autoplay on, directly through
                // a bound cache service or by starting it with a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 12 is the same download with autoplay off.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the chosen position.
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                // Pause is sent only when the service plays this playlist and the position is its
                // current track; retry count and autoplay are reset first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Rewind: the current track is seeked to 0 and its cached progress reset; any
                // other track only has its cached progress reset, which needs a bound cache
                // service. The rows are redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean didAction = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            didAction = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            didAction = true;
                        }

                        if (didAction) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, prepares the list, restores saved state, then
     * either builds the playlist from resources, asks the manager to load it, or waits for a load
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio165359_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout with its own id instead of a
            // replacement.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All six control buttons route their clicks to onClick in this activity.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because savePlaylistState and refreshPlaylistView
        // use it to save and restore the scroll position.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AccentColors.getDefaultIndex(this);
        }

        boolean hasPendingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open before recreation.
            hasPendingTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasPendingTrackInfo = false;
        }

        refreshPending = false;
        if (!Audio165359_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165359_track_types, R.array.Audio165359_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to 86400000 ms (24 h) old is accepted; with track
                // info pending or showing, 0 is passed instead.
                this.loadPlaylist(!showingTrackInfo && !hasPendingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the resource arrays and shown
                // without waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio165359/playlist_637665_643741_165359";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio165359_track_files, R.array.Audio165359_track_titles, R.array.Audio165359_track_descriptions, R.array.Audio165359_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, the result will arrive by broadcast; a fresh
            // start still computes the expandable flags for the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165359_track_types, R.array.Audio165359_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already running shows the spinner, deferred until the menu exists if
            // needed.
            if (Audio165359_PlaylistManager.isExpanding(this)) {
                this.showProgressIndicator();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady calls this again with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog while info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the flag keeps onSaveInstanceState from restoring a dialog the
                        // user closed.
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the pending item
                        // and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar rather than the overflow menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before this
        // point is installed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base method adds the base activity's own menu entries.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so its callback does not touch a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // The service reference is dropped; the unbind itself happens in onStop.
        this.audioService = null;
    }

    /**
     * Handles the options menu; shuffle selections return false so the base class also sees them,
     * and repeat selections return false when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                // A prepared service's now-playing text is preferred, except when it is the
                // no_track string; a remote current item adds its uri.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll state is saved before the rebuild so it can be restored when the expanded
            // list is shown.
            case R.id.refresh:
                savePlaylistState();
                this.expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                } else {
                    handled = false;
                }
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Runs before every display of a dialog; for id 2 it fills the info view from the trackInfo
     * fields, and for id 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only filled while the dialog is meant to be showing and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream stats, description) has a heading, a
                // divider and a text view, all shown when the value is non-empty and all hidden
                // otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out, which
                        // restores the saved offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live item with a new url fetches stream metadata; other items read tags from the
            // asset or the remote file. Every path ends in showTrackInfoLater or onTrackInfo,
            // which close dialog 3 and open dialog 2.
            final AudioItem pendingItem = pendingTrack;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    // Only a live item whose uri differs from lastHtml fetches stream metadata;
                    // otherwise the dialog is filled with empty metadata.
                    if (isDifferentHtml(pendingItem.uri)) {
                        pendingTrack = pendingItem;
                        MetadataFetchTask.FetchCallback listener = new MetadataFetchTask.FetchCallback() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfoLater(pendingItem, metadata);
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfoLater(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = pendingItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The fetched title is used when non-empty, otherwise the item's own
                            // title; a null info leaves album, artist and year null, which hides
                            // those sections.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : pendingItem.title;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoYear = info != null ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a file descriptor; any other item is fetched by uri
                    // in RemoteInfoTask.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = pendingItem.uri;
                            // A non-empty playlist folder prefixes the asset path, for example
                            // folder audio and uri a.mp3 give audio/a.mp3.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e1) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // dialog shows only what the item itself holds.
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoLater(pendingItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfoLater(AudioItem.empty(), StreamMetadata.empty());
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 as in checkStoragePermission, and the stored
     * position is used when the first result is 0 (granted); pending state is cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: ads are refreshed, an EXPANDED status triggers a
        // new expansion, and a SAVED status reloads the saved file with a 24 h limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio165359_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as handing over retained state during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the dialog contents, the dialog scroll offset, menu flags and the
     * title text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so it is current only while the
        // dialog shows.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService if neither bound nor binding, registers the
     * three receivers, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the bind completes audioService may be null, which just leaves the seek bar
        // disabled until onServiceConnected updates it.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
     * unregisters every receiver and drops cached views, undoing onStart step by step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio165359_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is cleared as well so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the current ones.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * A real swatch color also becomes the controls background; the primary color drives the tints
     * in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int spectrumColor, int primaryColor) {
        if (spectrumColor != -1) {
            layoutBackgroundColor = spectrumColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that brings cache entries in line with disk and with what
     * the service is playing, and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Audio165359 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean offlineModeEnabled = NetworkUtils.isCleanupEnabled();
                boolean downloadOnConnect = NetworkUtils.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no track
                    // here counts as current.
                    AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int s = activity.playlist.size();

                    for (int i = 0; i < s && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A done entry is reset to not done unless cleanup is enabled and
                                // its file exists; with cleanup off every done entry is reset.
                                if (cacheItem.done && !(offlineModeEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDone(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With prefetch enabled, queued entries for cacheable, non-live
                                // items start downloading.
                                if (downloadOnConnect && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Example: a three-item list whose
                            // second item streams marks that entry STREAMING and returns true.
                            if (playlistIsCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the done flags are reconciled, with the same rule as
                    // above.
                    int s = activity.playlist.size();

                    for (int i = 0; i < s && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).done
                                    && !(offlineModeEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDone(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Receives AudioService broadcasts and ignores all of them unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing resets the progress and time, shows the pause button and
                        // starts blinking the time view.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and time, shows the play button and blanks the
                        // title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole seek bar, which also restarts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and stops the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn on every state change so the list shows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Receives playlist manager results: a loaded or expanded list replaces the local one and is
     * handed to the service, a missing saved list triggers an expansion, saves are ignored, and an
     * expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = true;
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the replacement: false when there is no service or when the
                // service holds a playlist that does not match the current one; a service with no
                // playlist counts as the same.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio165359_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes are applied to the incoming list, since the loaded copy may
                    // carry other values.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    // audioService is non-null here, since samePlaylist is false whenever it is
                    // null.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A service paused on this playlist should not blink the time view.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a full expansion from resources is started
                // instead.
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio165359_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideProgressIndicator();
            } else if (!"com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // Only ERROR_EXPANDING has an effect, removing the spinner that
                        // expandPlaylist showed.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideProgressIndicator();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }
}
