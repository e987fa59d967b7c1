/*
 * Shows a fixed list of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, a seek bar and a context menu for each track. Playback runs in
 * AudioService, reached through a bound connection and through intents started with the service's
 * action strings. Downloads go to AudioCacheService. The Playlist is either built here from
 * resource arrays or loaded and expanded by Audio165376_PlaylistManager, whose broadcasts replace
 * the list and sync it with the service. onStart binds and registers the receivers and onStop
 * reverses both, while shuffle and repeat choices persist in shared preferences. Setting a track
 * as a system sound passes through a write-settings step and then a storage permission step before
 * SetRingtoneService is started.
 */
package com.eldevio.masterkicauburungoffline;

import android.Manifest.permission;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Receives clicks from the music control buttons and, through the AudioListAdapter callbacks, row
 * taps and context menu requests for the rows.
 */
public class Audio165376 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {
    private static boolean enabled = true;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentActivityHelper =
            new AndromoActivity.ParentChecker();

    // Toolbar color
    private int toolbarColor;

    /**
     * Assigned in audioServiceConnection.onServiceConnected and cleared only in onDestroy. Most
     * methods null-check it, because it stays null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop. Each registration block checks for null first, so
     * a second onStart without an onStop cannot register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when cacheServiceConnection connects. While it is null, the download and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Written by cacheServiceConnection only. The methods here test audioCacheService itself
     * rather than this flag.
     */
    private boolean cacheServiceBound;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO, then read by onPrepareDialog to fill
     * the rows and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    private AudioCacheUpdateTask cacheUpdateTask;
    /**
     * Scroll position of the track info dialog. It is saved across recreation and reapplied by a
     * post() in onPrepareDialog after the description text has laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog contents. They are written by showTrackInfo or
     * restored from the saved bundle, and an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is saved as the "GettingTrackInfo" parcelable so a
     * recreated activity can reopen the progress dialog and restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch in flight for the track info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTaskRunning;
    /**
     * Compared by isNewHtml against a stream uri: metadata for a live stream is fetched only when
     * its uri differs from this value. It is volatile, and saved and restored with the instance
     * state.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resources need expanding through the playlist manager service. In that
     * case the playlist is loaded, saved and refreshed through that service rather than built
     * directly.
     */
    private boolean playlistIsExpandable;
    /**
     * When true at the moment the service connects or the list refreshes, playback of track 0
     * starts. onCreate always sets it false.
     */
    private boolean shouldRefreshList;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is only set for expandable playlists,
     * since only those can be re-expanded.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet chosen. onCreate replaces it with AccentColors' default index, which the
     * share text uses as a fallback name.
     */
    int accentIndex = -1;

    /**
     * The list shown in the RecyclerView. After the service connects it may be replaced by the
     * service's own matching instance, so both then share one object.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;

    /**
     * The views below are looked up lazily and cached. onStop and playTrackAt null some of them so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. The same number is used as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track position that goes with pendingPermissionRequest, or -1 for none.
     */
    private int pendingPermissionValue = -1;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The menu item id carries the track position, so
     * onContextItemSelected switches on the group and reads the position from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE_SUBMENU = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SUBMENU = 2;
    private static final int CONTEXT_MENU_ALARM_SUBMENU = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_UNCACHE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so that repeated taps replace the text instead of
     * queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Icon and text tint for controls that are on. applyToolbarColors replaces it from the theme
     * or the toolbar palette.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Dimmer tint for indicators that are off. applyToolbarColors derives it from normalColor.
     */
    private int activeColor = 0xDFFFFFFF;

    // Whether the audio service is bound and whether binding has been requested
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that onStart and playTrackAt do not issue a second
     * bind before onServiceConnected sets serviceBound. onStop clears both flags together.
     */
    private boolean serviceBindRequested = false;

    /**
     * The can* flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blink. Each run of the blink runnable shows the time when it is true
     * and hides it when it is false, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Receives the AudioService instance. On connection it reconciles the local and service
     * playlists, then refreshes the seek bar and the two indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceRef.get() returns the running
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service means the elapsed time should blink right away, without waiting for
            // a STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service is already playing a non-empty playlist. If it matches ours, the
            // service's instance is adopted, so the current index and play state stay shared and
            // the adapter is rebound to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Use the service's copy when it holds the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing the retry count and autoplay makes sure that connecting never
                        // by itself starts playback.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it is given this activity's
                    // list to play from.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Honors a pending request to start at the first track once the service is
                // available. The flag is cleared so this happens once.
                if (shouldRefreshList) {
                    playTrackAt(0);
                    shouldRefreshList = false;
                }
            }

            // The indicators are redrawn from the stored preferences, which may differ from the
            // service's own modes until the user changes them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService. On connection it loads the cache index file named here into
     * the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio165376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears playlistLoadTask when the cache service goes away.
            playlistLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkRunner blinkHandler = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily. Until setCurrentTimeText has run once it is null
            // and blinking does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // One tick of the progress loop. It copies the service position into the seek bar and
            // the elapsed time label.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet. The label then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while the service is playing.
                    // The loop ends on pause or stop, and updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Text shown in the track title view
    private String statusText;

    /**
     * Builds the menu for one row. A track-info entry is added only when the row has an item.
     * Ringtone needs telephony, and each sound entry and share also need their can* flag. Every
     * entry carries the row position as its item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony returns false only when the device reports no phone type, so tablets
            // without a phone get no ringtone entry.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_SUBMENU, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SUBMENU, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(CONTEXT_MENU_ALARM_SUBMENU, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored. Any other position is played through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Converts a RingtoneManager type into the label used in error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for one item. Title "Song" with no album, artist "A" and year "1999"
     * gives "Song (A, 1999)". A title with none of the three gives "Song". A remote item adds a
     * space and its uri. An item with no title falls back to the uri alone. The result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only if at least one detail exists, and the details
                // are joined by ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }

                // Remote tracks carry their uri in the text so the person receiving the share can
                // open the stream.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound. The type and track are recorded first, so the permission
     * callback can finish the job. The type doubles as the request code, and
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionValue = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the request is made only after the user
                // confirms. Declining or cancelling clears the pending state.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio165376.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // showConfirmDialog attaches this same listener to the Cancel button,
                            // so the negative button arrives in this branch.
                            default: // Cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The callback method gets the result of the request.
            }
        } else {
            // The permission is already granted, so the sound is set right away and nothing is
            // left pending.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Starts the playlist manager service with a LOAD action for the saved playlist file. The
     * delay argument travels as the MAX_AGE extra: onCreate and onRestart pass one day, and
     * onCreate passes 0 while a track info dialog is being restored.
     */
    private void startPlaylistLoad(long delayMilliseconds) {
        // Ask the playlist manager service to load the saved playlist.
        Intent loadIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.LOAD",
                null, this, Audio165376_PlaylistManager.class);

        loadIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165376_playlist.json");
        loadIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMilliseconds);

        startService(loadIntent);
    }

    /**
     * Final step of a track info fetch. Pending-fetch state is cleared at once, so a later save
     * does not restart the fetch. The dialog work is posted to the main-thread handler, which
     * replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTaskRunning = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog rather than dismissDialog, so the progress dialog is rebuilt
                    // fresh next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is compared by reference. Getting that exact object
                    // means no stream data, and only the item title is shown.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String lineEnding = System.getProperty("line.separator");

                        String shoutcast;

                        // A nonzero online field selects the online label. Listener counts, peaks,
                        // maximum and bitrate follow on separate lines.
                        if (metadata.online != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }

                        shoutcast += lineEnding + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        String title;

                        // When the stream reports a current song, it is placed under the item
                        // title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never sets album, artist or year. Leaving them empty hides those
                    // three sections in onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top, unlike a restored one, which keeps the saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time, but calls
                    // onPrepareDialog every time, and that is where the fields above are copied
                    // into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE gets the full normalColor and SEQUENTIAL gets the dimmer
     * activeColor, so the button looks on only while shuffling.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update the status bar with the current shuffle mode.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held. The local playlist is reshuffled when the mode
     * is SHUFFLE, and the service's playlist is updated too. The mode is stored in preferences,
     * and the toast appears only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // If there is a current playlist, update its shuffle mode and if it is shuffling,
        // update the shuffle order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist held by the service the same way.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // When the service holds the very same Playlist object, it was already reshuffled
            // above. Shuffling it again would only produce another random order.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || (!servicePlaylist.isSameInstance(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the new shuffle mode to preferences.
        SharedPreferences preferences = getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints and swaps the repeat icon. OFF is dimmed with activeColor, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the normal icon at full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, so a running track follows the new rule. The local playlist,
     * the indicator and the stored REPEAT_MODE follow, and the toast appears only when text is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Update the repeat mode in the service, the current playlist and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows a two-button confirm dialog with the same listener on OK and Cancel. Callers tell the
     * buttons apart by the `which` argument, and handle back or an outside tap through
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, yesClickListener);
        alert.setNegativeButton(android.R.string.cancel, yesClickListener);
        alert.setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the service is playing
     * and its playlist matches this activity's list, so playback of another playlist leaves the
     * play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBad7Html. A null uri always gives false.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBad7Html));
    }

    /**
     * True only when the cache service is bound and the file at its target path for this uri
     * exists on disk. A null or empty uri gives false without touching the file system.
     */
    private boolean isCachedFile(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getTargetPath(uri)).exists();
    }

    /**
     * First step of setting a sound on devices that gate system settings. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then moves on
     * to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionValue = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            default: // Cancel button was clicked
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track being
     * played. A different playlist running in the service is left alone. When the lists match, the
     * local copy takes over the current index and play state, then replaces the service's
     * playlist.
     */
    private void syncWithService(Playlist localPlaylist) {
        if ((audioService != null) && (localPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // When the service already holds this activity's playlist object, the index is
                // already shared and only the play state is copied below.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    // If this is a different playlist than the one that is playing, leave it alone.
                    if (!oldPlaylist.matches(localPlaylist)) {
                        return;
                    }

                    // Keep the current index in sync with the item the service is playing.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by uri. For example, a track at index 3 that sits at index 5
                    // in the reloaded list moves the selection to 5.
                    if ((newIndex == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = localPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = localPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the local current index
                    // unchanged.
                    if (localPlaylist.isValidIndex(newIndex)) {
                        localPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Sync the play state of the service with the incoming playlist.
                localPlaylist.playbackState = audioService.getState();
            }

            // Reached even when the service had no playlist, so the service always ends up holding
            // the new list.
            audioService.setPlaylist(localPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints. -1 means no palette color, so normalColor comes from the toolbar
     * theme when one is set, or else keeps its last value. activeColor is the theme's inactive
     * variant of normalColor. The colors are then applied to every control in the music bar.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        int toolbarTheme;

        if (swatchBodyTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            normalColor = swatchBodyTextColor;
        }

        activeColor = normalColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Final step of setting a sound. In order it checks that external storage is mounted, that a
     * playlist and item exist, that the item is not a live stream, and that a ringtone target has
     * telephony. Only then does it pass the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the duration label, finding the view the first time it is needed.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts the given row in the service. The local current index is set, the local playlist is
     * handed over with autoplay off, and a play intent is sent carrying the index. If no item
     * exists at that position in the adapter, or the service is not bound yet, only the local
     * index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar fetch the service's now-playing
            // text again.
            trackTitleView = null;

            // If the audio service has not already been bound to this activity, bind to it
            // and then update the seek bar, or update the seek bar now if already bound.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next move the service only when it is playing this playlist, and otherwise just move the
     * local selection. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play always makes this activity's list the service's playlist and
                    // starts from the local current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start playing (if we already are this will do nothing)
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(
                            "com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist or nothing is playing, previous only moves the highlighted
                // row, so the next play starts there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Tell the adapter to update all views to reflect the track that is now selected.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Tell the adapter to update all views to reflect the track that is now selected.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle based on the stored mode, not on the playlist field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles a context menu choice. The item id is the track position set in onCreateContextMenu
     * and the group id is the action. An id of -1, or an unknown group, is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        // The item id is the track position, set in onCreateContextMenu.
        int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    break;

                // Behaves the same as CONTEXT_MENU_PLAY and starts the chosen track at once.
                case CONTEXT_MENU_PLAY_NEXT:
                    playTrackAt(index);
                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. For any other row the choice does nothing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean running = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));

                        if (running) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean running = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));

                        if (running) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the cached download progress for the row. When the row is the playing
                // track it also seeks to 0. The list is redrawn only when something changed.
                case CONTEXT_MENU_UNCACHE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean running = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                        boolean changed;

                        if (running) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download-and-play works only for cacheable, non-live items. It calls the bound
                // cache service directly, or otherwise starts AudioCacheService with the uri and
                // AUTOPLAY set to true.
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as download-and-play, except autoplay is false, both in the direct call and
                // in the intent extra.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Removes the item's cached file, through the bound service or through a DELETE
                // intent when it is not bound.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancels the item's download. This acts only while the cache service is bound, as
                // no intent fallback exists here.
                case CONTEXT_MENU_CLEAR_CACHE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Setting a sound always goes write-settings first, then storage. The codes 1, 2
                // and 3 passed here come back as the pending request type.
                case CONTEXT_MENU_RINGTONE_SUBMENU:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SUBMENU:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SUBMENU:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the chosen row's details as plain text through ACTION_SEND. A missing
                // playlist or item shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                // The text falls back to the accent color name when
                                // buildNowPlayingText yields nothing.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AccentColors.getName(this, accentIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Shows only the progress dialog. onPrepareDialog reads trackInfoItem and starts
                // the matching fetch task.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The isLive result is not used here. onPrepareDialog makes the
                            // stream check itself when the progress dialog is shown.
                            item.source.isLive();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and status state, then
     * gets the playlist. It either asks the manager service to load or expand it, or builds it
     * directly from resources when no expansion is needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio165376_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is missing when the content layout has no music_controls slot, and all later
        // lookups of control views then return null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the ids declared in music_controls.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not affect the RecyclerView's own size, which allows it to skip
        // relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored accent choice is kept. Otherwise the default for this context is used.
        if (accentIndex == -1) {
            accentIndex = AccentColors.getDefaultIndex(this);
        }

        // Whether track info is being shown or fetched
        boolean gettingTrackInfo = false;

        // Restores the dialog, the status line and the refresh state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True if a fetch was in progress or the info dialog was open. This selects the 0 max
            // age for the playlist load below.
            gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        shouldRefreshList = false;

        // The manager is idle. An expandable playlist is loaded through it, and the
        // PLAYLIST_LOADED broadcast delivers the result. A fixed playlist is built here from the
        // four resource arrays, with the stored shuffle and repeat modes, and shown at once.
        if (!Audio165376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio165376_track_types, R.array.Audio165376_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms. That is passed on a normal start,
                // while 0 is passed when a track info dialog is being restored.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio165376/playlist_637665_643741_165376";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio165376_track_files,
                        R.array.Audio165376_track_titles, R.array.Audio165376_track_descriptions,
                        R.array.Audio165376_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();

                // Attaches the adapter, or rebinds it, and scrolls to the saved position.
                refreshList();
            }
        }
        else {
            // The manager is already working and its broadcast will supply the playlist. The
            // expandability flags are computed only on a fresh start, since otherwise they came
            // from the bundle. The spinner shows while an expansion runs.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio165376_track_types, R.array.Audio165376_track_files);
            }

            if (Audio165376_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // getDefaultDisplay can return null, so the stored rotation stays -1 in that case.
            rotation = display.getRotation();
        }

        // Set the toolbar to default colors.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs once. The info dialog's OK and cancel clear showingTrackInfo so it
     * is not restored after rotation. Cancelling the progress dialog cancels any running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because AlertDialog supplies the container. The view is
                // kept in trackInfoView for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = trackInfoDialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. With no task the dialog simply
                        // closes.
                        if (trackInfoTaskRunning != null) {
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True when the service is bound and its playlist matches the list shown here. The seek bar,
     * buttons and broadcast handling are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True if the playlist loaded into the service is the current playlist.
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the ringtone step needs no grant, so the result is true. From 6.0 on it
     * reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // From Android 6.0 onward, user has to allow write operations before using settings.(ringtone)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant. The playlist, service and
     * SEQUENTIAL fallbacks apply only when the preference lookup produced null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the current playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the stored default, falling back to the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the current playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Inflates the options menu. Share is shown as an action, and refresh is kept only for
     * expandable playlists. A spinner requested before the menu existed is started here, once
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        boolean result = true;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    /**
     * Saving the scroll position and track on pause means the state survives even if onStop is
     * never reached.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Copies the saved strings into the info dialog, hiding the heading, rule and text of each
     * empty section. For the progress dialog it starts the fetch that fits the item: stream
     * metadata for live items, a file-descriptor task for assets, or a remote task for everything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the views only while the dialog is meant to be showing, so a stale prepare
            // call leaves them untouched.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each follow the same pattern:
                // a non-empty string shows heading, line and text, and anything else hides all
                // three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description has been
                        // measured. Scrolling before layout would clamp the offset to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Restarts or starts the fetch for trackInfoItem. With no item, the progress dialog is
            // removed through the handler.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream's metadata is fetched only when isNewHtml accepts its uri.
                // Otherwise the dialog opens at once with empty metadata, showing just the title
                // and description.
                if (item.source.isLive()) {
                    // Live stream: fetch the stream metadata from the server
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.FetchCallback listener = new MetadataFetchTask.FetchCallback() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // The task is stored before execute so that a cancel of the progress
                        // dialog can reach it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTaskRunning = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Audio165376$17(Audio165376.this, item).onTrackInfo(info);
                        }
                    };

                    // Assets are opened from the APK by path, joining the playlist folder and the
                    // file name. For example, folder "a" and uri "b.mp3" give "a/b.mp3", while a
                    // null or empty folder leaves "b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTaskRunning = assetInfoTask;

                        try {
                            String fileName = item.uri;
                            String assetName = playlist.folder;
                            String path = (assetName != null && !"".equals(assetName))
                                    ? assetName + "/" + fileName : fileName;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTaskRunning = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their info fetched
                        // from the uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTaskRunning = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the options menu. Shuffle items and repeat items without a playlist set result to
     * false, and so do unknown ids, so the superclass also sees them through the final OR.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";

                // A prepared service supplies its own now-playing text, with the no_track
                // placeholder excluded, plus the uri for remote items. Without one, the text is
                // built from the local current item when an index is set.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Share never sends an empty message. The accent color name is used as a last
                // resort.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AccentColors.getName(this, accentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Saves the scroll position, then asks the manager to expand the playlist again. The
            // spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the checked radio item in the shuffle and repeat submenus from the stored modes, each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and an action is still pending, the
     * flow moves on to the storage permission step. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage step. Request codes 1, 2 and 3 set ringtone, notification or alarm for
     * the pending track when the first result is granted. An empty result array means the request
     * was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // Pending state is cleared whatever the outcome, so a later grant cannot act on an old
        // track.
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist according to the manager's
     * stored status. EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio165376_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, the status text and the refresh flags that onCreate reads back. The
     * info dialog's scroll offset is read from its ScrollView only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the base class instance first so it can save the view hierarchy.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfo = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfo != null) {
                trackInfoScrollY = trackInfo.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, and registers
     * the three receivers. The seek bar is then refreshed, which disables it until the service
     * reports this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound or binding.
        if (!serviceBound && !serviceBindRequested) {
            // The START action and PLAYER_TYPE extra go with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            serviceBindRequested = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioService broadcasts cover playback state, now-playing text, position, track changes
        // and errors. All are handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio165376.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // SetRingtoneService reports success or an error on these two actions.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio165376.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Playlist manager results arrive here. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
        // playlist, and NOT_LOADED triggers an expansion.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio165376.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist. It then scrolls to the
     * saved listIndex and, when shouldRefreshList is set, starts track 0 if the service is
     * stopped, or if it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio165376));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, so listIndex does not collide with other
            // screens.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (shouldRefreshList && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                shouldRefreshList = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. When a playlist exists
     * it also stores the playback state name and current track index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the list state to preferences using the activity for a unique key.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving or expanding. The cache task and blinking stop, the service is unbound and the
     * receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio165376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags are reset so that the next onStart binds again.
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

        // Dropping these views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar palette. The control bar background takes normalColor unless it is -1,
     * and the control tints are recomputed from swatchBodyTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int swatchBodyTextColor) {
        if (normalColor != -1) {
            toolbarColor = normalColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(
                    R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps statusText in step with the label, because statusText is what onSaveInstanceState
     * stores and what the STATE_CHANGED handler compares.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-finds the seek bar each time. It is enabled only when the service plays this playlist.
     * When the service is prepared, the maximum, position, labels and title come from it, and the
     * once-a-second loop starts if it is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when no label has been cached, which playTrackAt
                    // and onStop arrange by nulling trackTitleView.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. Progress set by code also fires this callback with fromUser
                        // false.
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
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                // The play/pause pair is updated here as well, because this method runs on
                // connect, on start and on play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns the bar and the elapsed label to zero when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Blinking stops only when the time view exists, and the view is left visible, so a stop never
     * leaves the time hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh icon with a progress view. When the menu is not built yet, the request
     * is stored in startProgressWhenReady and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist object is handed to the manager through its static setter before the SAVE
     * intent starts, and the service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.SAVE",
                null, this, Audio165376_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165376_playlist.json");
        Audio165376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the current modes, but without resources, and hands it to the
     * manager. The four resource array ids go in extras so the service fills the list.
     * SAVE_AFTER_EXPANDING means the PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist and save it afterwards.
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio165376_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio165376/playlist_637665_643741_165376";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Audio165376_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio165376_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio165376_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio165376_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio165376_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165376_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference, so later callbacks do not
     * reach a destroyed activity's service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTaskRunning != null) {
            trackInfoTaskRunning.cancel(true);
            trackInfoTaskRunning = null;
        }
        trackInfoItem = null;
        audioService = null;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the music bar from AudioService broadcasts, but only while the service plays the
     * playlist shown here. A state change also redraws every row so the playing marker moves.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts for the playlist being browsed.
            if (isPlayingCurrentPlaylist()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

                    // The state extra must name an AudioService.PlaybackState constant. Each state
                    // sets the buttons, the blink and the seek bar to match.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();

                            break;

                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // On stop the title is cleared, unless it already shows the no_track
                            // placeholder.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;

                        // Preparing shows the pause button and a zeroed time, so the controls look
                        // active before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar without waiting for the next one-second
                    // tick.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String songTitle = intent.getStringExtra(
                            "com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. New text that arrives while the
                    // service is stopped is blanked, unless the label currently shows the
                    // placeholder.
                    if ((songTitle == null) || (songTitle.length() == 0)) {
                        songTitle = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                songTitle = "";
                            }
                        }
                    }

                    setTrackTitle(songTitle);
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion,
     * and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist, or holds one matching the list shown before this load.
                boolean running = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio165376_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved right away, while an expanded one already asked
                    // the manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (running) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // After a reload, a paused service resumes the blinking time.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean running = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio165376_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (running) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered, so a failed expansion
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.Audio165376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files and playback state off the UI thread, and reports
     * whether anything changed. The activity field must be assigned before execute, since every
     * step reads through it.
     */
    final class AudioCacheUpdateTask extends AsyncTask {
        Audio165376 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The global cleanup and prefetch settings decide whether cached flags are kept
                // and whether queued items start downloading.
                boolean autoDeleteCached = NetworkUtils.isCleanupEnabled();
                boolean autoQueueUncached = NetworkUtils.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean playlistLoaded =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = playlistLoaded ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uid = item.uri;
                            boolean currentItemIsCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uid)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uid);

                                // Clear the cached flag when the cached file is not available.
                                if (cacheItem.done) {
                                    // A done flag survives only when cleanup is enabled and the
                                    // file exists. With cleanup disabled, every done flag is
                                    // cleared.
                                    if (!(autoDeleteCached && activity.isCachedFile(uid))) {
                                        activity.audioCacheService.setDone(uid, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // If the item is queued, start downloading it
                                if (autoQueueUncached &&
                                        (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.download(item.uri,
                                                    false, false);
                                        }
                                    }
                                }
                                // An item marked as playing that is not the current one is stopped
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the item now playing in this playlist.
                                    if (!playlistLoaded || !currentItemIsCurrent) {
                                        activity.audioCacheService.setStatus(uid,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update the state of the item that is currently playing.
                            if (playlistLoaded && currentItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uid,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uid,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uid,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-file check runs, since no playback state
                    // is available.
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uid = item.uri;

                            if (activity.audioCacheService.contains(uid)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uid);

                                if (cacheItem.done) {
                                    if (!(autoDeleteCached && activity.isCachedFile(uid))) {
                                        activity.audioCacheService.setDone(uid, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultMessage) {
            Boolean result = (Boolean) resultMessage;

            // The list is redrawn only when at least one entry changed and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
