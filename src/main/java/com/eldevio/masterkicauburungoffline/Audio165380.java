/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. On create, the playlist is either built at once from resource arrays or requested
 * from Audio165380_PlaylistManager as a load or expand. The answer comes back as a broadcast to
 * PlaylistManagerReceiver, which adopts the playlist, reconciles it with the service and redraws
 * the list. Transport buttons, menus and context-menu actions send intents to the service or to
 * the cache and ringtone services, and AudioServiceReceiver feeds the resulting state back into
 * the title, seek bar and buttons. Binding and receiver registration happen in onStart and are
 * undone in onStop, while shuffle and repeat modes persist in a named SharedPreferences file that
 * is read before the in-memory playlist.
 */
package com.eldevio.masterkicauburungoffline;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio165380 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Last non-default toolbar swatch color, painted as the background of the music controls strip
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle; it is saved in the instance state so the title
     * survives recreation, and the service receiver compares it with the no_track string before
     * clearing it.
     */
    private String statusText;
    private TextView titleView;
    /**
     * The activity's own playlist; when the bound service already holds a matching playlist, this
     * field is pointed at the service's instance so both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop nulls them after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each run of the blink runnable, so consecutive runs alternate the current-time
     * label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
    /**
     * Set when a progress spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner then and showProgressIndicator clears the flag. Saved
     * as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is restored from the bundle under NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * A Handler built with no arguments attaches to the looper of the thread constructing the
     * activity; showTrackInfo and the track-info error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColors during onCreate and again when the toolbar
     * swatch arrives; the indicator updaters tint with whichever value is current.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when the track resource arrays require expansion through the playlist manager; this
     * selects the load/expand path in onCreate, saving in onStop and re-fetching in onRestart.
     */
    private boolean playlistExpandable;
    private boolean shareInActionBar = true;
    /**
     * Refresh action item captured in onCreateOptionsMenu, or null when the item was removed or
     * the menu is not built yet; the spinner helpers fall back to the refreshing flag when it is
     * null.
     */
    private MenuItem refreshMenuItem;
    private PlaylistLoadTask pendingLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next refreshTrackList or service connection that finds both a playlist and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the track-info dialog (id 2) is up; its OK and cancel listeners clear it, and it
     * is saved so the dialog's contents come back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text shown by dialog 2; onPrepareDialog hides each
     * section whose string is null or empty, and all six round-trip through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); it is set before
     * showDialog(3) because onPrepareDialog reads it to start the fetch, and it is cleared when
     * the fetch completes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task running for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Accent color index, with -1 meaning not chosen; onCreate fills in the default, and the share
     * actions use its name as the fallback text when there is nothing playing to describe.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) and which row are waiting on a permission dialog or the system settings screen; -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * URI of the last stream whose metadata fetch came back offline or empty; dialog 3 skips a new
     * fetch for that same URI. The field is volatile so a write made on another thread is visible
     * to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first connection is still pending; onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in playerConnection; disconnection only clears serviceBound, so this
     * reference stays until onDestroy nulls it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries, both when the
     * context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service: it unwraps the service from the ServiceBinder, marks it
     * bound and asks it to use the cache file Audio165380_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio165380_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops any pending playlist loader.
            pendingLoader = null;
        }
    };
    /**
     * Connection for the player service: once connected, the seek bar is refreshed and the service
     * and activity are brought to share one playlist, either by adopting the service's matching
     * list or by handing ours over.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Must run after audioService is assigned, since updateSeekBar reads duration and
            // position from the service.
            updateSeekBar();
            // A paused service leaves the blinking off so the paused time stays still.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }
            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays an equivalent list, so the activity adopts the
                    // service's instance; later changes to the current index or state then appear
                    // on both sides and the adapter is pointed at the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Retry count reset and autoplay off mean a plain reconnect does not start
                        // playback by itself.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so the activity's list is
                    // handed over without starting it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A reload that was waiting for the service starts at the first track now that
                // both sides exist.
                if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            // Indicators are repainted from the saved modes, which getShuffleMode and
            // getRepeatMode read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible; the state receiver starts it
     * while preparing, playing or stopped and stops it on pause, connection to a paused service
     * and destroy.
     */
    private BlinkRunner blinkHelper = new BlinkRunner(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second: each run updates the bar and label and reposts
     * itself only while the service reports playing, so the chain ends by itself on pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Kicau, no artist, album Alb, year 1999
     * gives "Kicau (Alb, 1999)"; with artist A and year 2001 only it gives "Kicau (A, 2001)".
     * Remote items get a space and their URI appended. With no title the URI alone is used, and a
     * null item gives an empty string; the result is always wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            nowPlaying = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The bracket appears only when at least one of artist, album or year is non-empty,
            // and the first present value is written without a leading comma.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            // Remote items also carry their address so the recipient of the share can open the
            // stream.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            nowPlaying = item.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored, so a click with no valid row never reaches playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row. Each entry's group id names the action (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and its item id is the row
        // position, which onContextItemSelected decodes.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and isNonGsmDevice, which is true unless the
            // telephony service reports PHONE_TYPE_NONE.
            if (ringtoneEnabled && isNonGsmDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Second step of the set-as-sound flow. The pending code and row are stored first because the
     * rationale dialog, the system permission prompt and onRequestPermissionsResult all finish
     * later. Three outcomes: explain and then ask, ask directly, or act at once when storage write
     * access is already granted.
     */
    private void requestStoragePermissionThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code, 1 to 3, becomes the permission request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type to apply.
                                        ActivityCompat.requestPermissions(Audio165380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    // The default label falls through to the negative case, so any
                                    // button other than OK clears the pending action.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog by back or outside touch clears the pending
                            // action the same way Cancel does.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the request code selects the RingtoneManager type, and
            // codes other than 1, 2 or 3 do nothing.
            switch (requestCode) {
                case 1: // ringtone
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: // notification sound
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: // alarm
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after acting so a later permission result or settings return cannot apply
            // the same request twice.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * False for null or for the URI whose last fetch failed. Example: after a failed fetch of
     * stream S, isNewHtml(S) is false, while any other non-null URI is true.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Fills the track-info fields for a stream and opens dialog 2. The pending item and task are
     * cleared at once so the fetch counts as finished; the dialog work itself is posted to the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            // Closes the getting-track-info progress dialog before the result
                            // dialog opens.
                            removeDialog(3);
                            String newLine = System.getProperty("line.separator");
                            // Compares by reference, so only the exact StreamMetadata.empty()
                            // instance, which dialog 3 passes when a refetch is skipped, takes the
                            // bare-title branch.
                            if ((info != null) && (info != StreamMetadata.empty())) {
                                // With a reported song, the title becomes the item title, a blank
                                // line, then the song. Example: item Radio and song Lagu gives
                                // "Radio", an empty line and "Lagu".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Five lines: online or offline status, current and unique
                                // listeners, peak listeners, max listeners and bitrate, each from
                                // its string resource.
                                trackInfoShoutcast = ((info.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newLine + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are blanked for streams so the dialog hides
                            // those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Only raises the dialog; onPrepareDialog reads the fields set above
                            // to fill it.
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, repaints the
     * indicator, persists the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle mode reorders the list at once; switching to SEQUENTIAL only changes the
            // mode and leaves the current order to the playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields point at one object it was shuffled above already, so it is not
                // shuffled a second time.
                if ((playlist == null) || (!servicePlaylist.isSameInstance(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // This named preferences file is shared with getShuffleMode and getRepeatMode and is
        // separate from the per-activity file used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new mode.
                prefsEditor.commit();
            }
        }
        // The menu paths pass null and therefore show no toast; only the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any unlisted value, via the default label, restore the shuffle icon in the
     * inactive color; SHUFFLE only recolors the current icon with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unlisted values show the plain repeat icon inactive, ONE_TRACK shows the repeat-one
     * icon active, and ALL_TRACKS shows the plain repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, repaints the indicator and persists
     * it under REPEAT_MODE, so getRepeatMode returns it even before a playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so the result is true;
     * from API 23 on it is whatever Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the set-as-sound flow when writing system settings is not allowed. OK opens
     * the system screen for this package with request code 50, and onActivityResult checks the
     * permission again and continues with the storage step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load Audio165380_playlist.json unless it is older than
     * maxTimeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxTimeMillis) {
        Intent loadIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.LOAD", null, this, Audio165380_PlaylistManager.class);
        loadIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165380_playlist.json");
        loadIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMillis);
        startService(loadIntent);
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping its position. When the service
     * plays a different, non-matching list the method returns early and the service keeps that
     * list. Otherwise the loaded list receives the service's current index and playback state
     * before it is handed over.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds the activity's own instance, the loaded list is handed over
                // without copying the index.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service index is trusted only when it still points at the service's
                    // current item; otherwise the item is searched in the loaded list, first as an
                    // item, then by URI. Example: index 3 no longer holds the current item, which
                    // the loaded list has at 5, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves the loaded list's own
                    // current index alone.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the loaded list is
            // handed over with no index copying.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, scrolls to the row saved
     * by savePlaybackPosition, then serves a waiting reload.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165380));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is the activity's private preferences file, where
            // savePlaybackPosition stores listIndex; 0 is used when nothing is saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The reload starts track 0 when the service is stopped, or paused on a different
            // playlist. The flag is cleared only when both playlist and service exist; otherwise
            // it waits for the service connection.
            if (reloadPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!playlistMatch))) {
                        playTrackAt(0);
                    }
                    reloadPending = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the music-controls stub and the other views can
        // be looked up right after this call.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio165380_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated controls keep the id from their own layout,
            // which onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are also looked up lazily in updatePlayPauseButtons; the null checks keep
        // a reference that already exists.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only an unset index, -1, is replaced by the default.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultIndex(this);
        }
        boolean doAutoStart = false;
        // Restoring after recreation: track-info text, dialog state and spinner flags come back
        // from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch in progress or an open info dialog forces the playlist load below
            // to use max age 0.
            doAutoStart = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        reloadPending = false;
        // While the manager is already loading, no new request is sent; its broadcast will deliver
        // the playlist.
        if (Audio165380_PlaylistManager.isLoading(this)) {
            // On a fresh start expandability is computed here; after recreation it was read from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio165380_track_types,
                        R.array.Audio165380_track_files
                );
                needsRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner; if the menu does not exist yet, the
            // refreshing flag carries it until onCreateOptionsMenu.
            if (Audio165380_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio165380_track_types,
                    R.array.Audio165380_track_files
            );
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours, so a saved playlist up to a day old is reused; 0 is
                // passed when track info is being restored.
                loadPlaylist(((!showingTrackInfo) && (!doAutoStart)) ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the resource arrays,
                // with the saved shuffle and repeat modes, and the list is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string is used by expandPlaylist; both builders must agree on it.
                builder.path = "Audio165380/playlist_637665_643741_165380";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio165380_track_files,
                        R.array.Audio165380_track_titles,
                        R.array.Audio165380_track_descriptions,
                        R.array.Audio165380_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take colors from the toolbar theme until the swatch
        // callback supplies a real color.
        applyToolbarColors(-1);
    }

    /**
     * Keeps share as an always-visible action with its icon and keeps refresh only for expandable
     * playlists. A spinner that was requested before the menu existed is shown as soon as the
     * refresh item is captured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument call is the superclass overload that finishes menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences even with no playlist loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = submenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and any other value check
                // the off entry.
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries, repeat entries with no playlist, and unknown ids leave handled false,
        // so the superclass also sees them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position and player state are stored before expanding so they survive
                // the playlist being replaced.
                savePlaybackPosition();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a prepared track, else from the
                // local playlist's current item, else from the accent color name.
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not shared; a remote item can
                    // still contribute its URI.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                // Opens the system share chooser path with a plain-text ACTION_SEND.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return ((handled) || super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands the activity's playlist to the service and sends the play action with the
            // local current index; with no playlist, index 0 is sent.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent with every play request made from here, matching the
                    // value used in onStart.
                    serviceIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                // its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // For context-menu items, the item id is the list position and the group id selects the
        // action (see onCreateContextMenu). An id of -1 means no position.
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 run the set-as-sound flow: the write-settings screen first if
                // needed, then storage permission, then SetRingtoneService. The group number also
                // serves as the request code carried through that flow.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                }
                // Shares the chosen row's description; the intent is built only when the row
                // resolves to an item, and a toast explains the failure otherwise.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info stores the row's item before raising the progress dialog, because
                // onPrepareDialog for id 3 starts the fetch from pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 queue a download of a cacheable, non-live item, differing only
                // in autoplay, true here and false in 12. The bound cache service is called
                // directly when present; otherwise a DOWNLOAD intent starts it.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service, as there is no intent fallback here.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: {
                    playTrackAt(position);
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    break;
                }
                // Pause and stop (16 and 17) act only when the service plays this playlist and the
                // row is its current track; any other row is ignored.
                case 16: {
                    boolean isPlaying = ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean isPlaying = ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewind: the current track of the playing playlist is sought to 0 and its cached
                // progress cleared; for any other row only the cached progress is cleared, which
                // needs the cache service. The list redraws in both cases.
                case 18: {
                    boolean isPlaying = false;
                    boolean playlistChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        isPlaying = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file of the row, through the bound cache service when present
                // or with a DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        }
        // Unhandled groups and position -1 fall through to the superclass.
        return ((handled) || super.onContextItemSelected(item));
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent starts, so
     * the service reads it from there; the filename matches the one used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.SAVE", null, this, Audio165380_PlaylistManager.class);
        saveIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165380_playlist.json");
        Audio165380_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True when the service exists and holds a playlist matching the local one, whether or not it
     * is currently playing.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
            playingPlaylist = true;
        }
        return playingPlaylist;
    }

    /**
     * Final step of the set-as-sound flow: checks that external storage is mounted, that the row
     * is valid and that the item is not a live stream, then passes the item, playlist folder and
     * RingtoneManager type to SetRingtoneService. Each failed check shows its own toast instead.
     */
    private void setTrackAsSound(int position, int soundType) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        // Ringtone requests additionally need isNonGsmDevice to be true;
                        // notification and alarm requests skip this check.
                        if (isNonGsmDevice() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pause shows only while playing this playlist, and play shows in every other case, so exactly
     * one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean useMediaButtons = false;
        if ((playing) && (isPlayingPlaylist())) {
            useMediaButtons = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useMediaButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useMediaButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences with SEQUENTIAL as default. valueOf never
     * returns null and throws for an unknown name, so the fallbacks to the playlist, the service
     * and SEQUENTIAL run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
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
     * Same scheme as getShuffleMode for REPEAT_MODE, with OFF as default and the same fallback
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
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
     * Stores the first fully visible row as listIndex, with 0 when none is fully visible (-1),
     * plus the playlist's state name and current index, into the per-activity preferences that
     * refreshTrackList reads.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * template carrying the path and current modes goes through the static setter, the array ids
     * and filename go as extras, and SAVE_AFTER_EXPANDING has the result written to disk. The
     * spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165380_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio165380/playlist_637665_643741_165380";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The template must be set before the intent starts because the service picks it up from
        // the static setter.
        Audio165380_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165380_track_files);
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165380_track_titles);
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165380_track_descriptions);
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165380_track_types);
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165380_playlist.json");
        expandIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgressIndicator();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a track-info fetch is running; onCreate treats its presence as a
        // reason to reload with max age 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key spelling LastBad7Html must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View focusedView = trackInfoView.findViewById(R.id.scrollview);
            if (focusedView != null) {
                trackInfoScrollY = focusedView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state re-fetches an expandable playlist: EXPANDED triggers a
        // new expansion, SAVED a load allowed to be up to 24 hours old, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio165380_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state every time the activity leaves the foreground.
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * The time label is looked up lazily and cached; onStop does not clear it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String currentTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title still reaches the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the row current in the local playlist and, when the adapter yields an item and a
     * service is bound, hands the playlist to the service and sends the play action for that
     * index. Without a service object nothing is sent.
     */
    private void playTrackAt(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, whose playlist is set by refreshTrackList and the
        // service connection.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(newIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", newIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // copy the service's now-playing text into it.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind; the
            // connection callback then syncs the playlist and refreshes the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Binds to AudioService once, registers the three receivers if they are not registered yet,
     * then refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still pending from playTrackAt or an earlier onStart is
        // not repeated.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Covers every broadcast AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Ringtone results are received while the activity is started; the receiver's branches
            // take no action.
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Broadcasts from the playlist manager deliver loaded or expanded playlists, save
        // confirmations and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving it.
        if ((playlistExpandable) && (!Audio165380_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested is reset together with serviceBound so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped; the setters and updateSeekBar look them up again when next
        // needed.
        titleView = null;
        seekBar = null;
        // Removes any spinner and clears the refreshing flag.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info fetch is cancelled and the blink runnable stopped so neither keeps
        // working after destroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
    }

    /**
     * True when no telephony manager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; false only on devices that report PHONE_TYPE_NONE.
     */
    private boolean isNonGsmDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The first call creates the toast with empty text; later calls only change its text and show
     * it again. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the seek bar up afresh on each call. The bar is enabled only while the service holds
     * this playlist; then, if the service is prepared, it gets duration, position and labels,
     * polling starts when playing, and a seek listener and the play/pause buttons are set up.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 for position or duration means no value from the service, and the labels
                    // show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, the first progressUpdater run is scheduled a second later;
                    // that runnable then reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only while the service
                        // still holds this playlist; the time label follows the thumb in either
                        // case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Any other type
     * throws IllegalArgumentException; setTrackAsSound receives only the three handled types from
     * the callers in this class.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // alarm
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity knows its instance is being carried across a configuration
        // change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling has effect only while a fetch task exists; after the
                                // task is cleared this listener does nothing and the dialog is
                                // removed elsewhere.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after the next recreation.
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertBuilder.create();
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set. Each of the five sections
                // (artist, album, year, stream status, description) shows its heading, divider and
                // text when its string is non-empty and hides all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // header.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View lineView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    lineView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    lineView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    lineView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; otherwise the saved offset could exceed the content height
                                // and not be reached.
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the info fetch for the pending item: live sources fetch stream
                // metadata, assets read their file descriptor, and other items use the remote
                // task. The running task is stored in trackInfoTask so cancel and destroy can stop
                // it.
                final AudioItem pending = pendingTrackItem;
                if (pending != null) {
                    boolean isStream = pending.source.isLive();
                    if (isStream) {
                        final String html = pending.uri;
                        // A stream whose last fetch failed is not fetched again. The dialog opens
                        // at once with StreamMetadata.empty().
                        if (!isNewHtml(html)) {
                            showTrackInfo(pending, StreamMetadata.empty());
                        } else {
                            pendingTrackItem = pending;
                            MetadataFetchTask.FetchCallback callback = new MetadataFetchTask.FetchCallback() {
                                public void onResult(StreamMetadata streamData) {
                                    // A non-null result with online non-zero clears the failure
                                    // marker; any other result records the URI so reopening the
                                    // dialog for it skips the fetch. Both paths show the dialog.
                                    if ((streamData != null) && (streamData.online != 0)) {
                                        lastBadHtml = null;
                                        showTrackInfo(pending, streamData);
                                    } else {
                                        if ((html != null) && (html.length() > 0)) {
                                            lastBadHtml = html;
                                        }
                                        showTrackInfo(pending, streamData);
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(pending.uri);
                        }
                    } else {
                        pendingTrackItem = pending;
                        final AudioItem item = pending;
                        TrackInfoListener callback = new TrackInfoListener() {
                            // A null info only closes the progress dialog and shows nothing.
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                if (info != null) {
                                    trackInfoTitle = info.title;
                                    // Missing fetched title or description falls back to the
                                    // item's own value.
                                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    // Year 0 is treated as missing. Example: title Song and year
                                    // 2005 give "Song (2005)"; an empty title becomes just "2005".
                                    if ((trackInfoYear != null) && (!trackInfoYear.equals("0"))) {
                                        if (trackInfoTitle.length() > 0) {
                                            trackInfoTitle += " (" + trackInfoYear + ")";
                                        } else {
                                            trackInfoTitle = trackInfoYear;
                                        }
                                    }
                                    trackInfoDescription = info.description;
                                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                                        trackInfoDescription = item.description;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder birds and uri a.mp3 give birds/a.mp3.
                        if (pending.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = pending.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio165380.this, getString(R.string.error_getting_track_info, pending.title), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(pending.uri);
                        }
                    }
                } else {
                    // No pending item: the progress dialog is closed and a no_track_info toast
                    // shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio165380.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * A swatch color of -1 means use the toolbar theme; if the theme attribute does not resolve,
     * activeColor keeps its previous value. inactiveColor equals activeColor unless the theme can
     * derive a separate inactive shade. Transport icons and time and title text get the active
     * color; shuffle and repeat start inactive until their updaters repaint them.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * With the refresh item present, the spinner replaces it at once; otherwise refreshing records
     * the request so onCreateOptionsMenu shows it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists and clears the deferred request in either case.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local list is replaced: true when a service exists and
                // either holds no playlist or holds one matching the old local list. Because it
                // implies a non-null service, the later setPlaylist call cannot hit a null
                // service.
                boolean playingPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio165380_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences override whatever the saved or expanded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; the expanded branch does not do this
                    // because the expand request already asked for saving.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio165380_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.Audio165380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING has
                    // an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this playlist, so
            // updates for another playlist never change this screen.
            if (isPlayingPlaylist()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                    // else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // starts blinking and resets the bar and label to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the bar and label, shows play, blinks the time and clears
                        // the title unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing calls updateSeekBar, which sets duration and starts the
                        // one-second position polling.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused stops blinking; the polling chain ends by itself because the
                        // service no longer reports playing.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts only move an existing bar; the extra defaults to 0 when
                    // missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. With a stopped service, text is replaced by an
                    // empty title unless the title already shows no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute read the activity through this reference without a null
         * check, so it must be set before execute.
         */
        Audio165380 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = NetworkUtils.isCleanupEnabled();
                boolean queueEnabled = NetworkUtils.isPrefetchEnabled();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingPlaylist) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                        // below is false for every row.
                        playingItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row so cancel in onStop ends the pass
                    // early.
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.done) {
                                    // validFile is false whenever cleanup is disabled, so in that
                                    // case every done entry is reset regardless of the file on
                                    // disk.
                                    boolean validFile = ((cacheEnabled) && (owner.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(owner.audioCacheService.getTargetPath(url))).exists());
                                    if (!validFile) {
                                        owner.audioCacheService.setDone(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if ((queueEnabled) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.source.isLive())) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark on a row that is not the current
                                    // track of this playlist is stale and moves to STOPPED.
                                    if ((!playingPlaylist) || (!isPlayingItem)) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets its mark from the service: streaming or
                            // playing while it plays, paused when paused; other service states
                            // leave the mark alone.
                            if (playingPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: there is no playing item to compare against, so only the
                    // done-file check runs.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.done) {
                                    boolean validFile = ((cacheEnabled) && (owner.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(owner.audioCacheService.getTargetPath(url))).exists());
                                    if (!validFile) {
                                        owner.audioCacheService.setDone(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or cache service nothing is checked and the list is not
                // redrawn.
                changed = false;
            }
            return new Boolean(changed);
        }
    }
}
