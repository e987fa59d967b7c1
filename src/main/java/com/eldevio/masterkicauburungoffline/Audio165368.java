/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or has a playlist
 * manager service load or expand it, and shows it in a RecyclerView. Playback is driven by sending
 * Intents to a bound AudioService, and the service's broadcasts are mirrored into the seek bar,
 * play/pause buttons, blinking time and title. Shuffle and repeat choices are kept in shared
 * preferences and copied onto both the local playlist and the service's playlist. Long-pressing a
 * track opens a context menu for track info, sharing, or setting the track as a ringtone,
 * notification or alarm sound; the sound-setting path first passes through a write-settings step
 * and a storage-permission step.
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
 * Each transport button sends its clicks to onClick, and the list adapter sends taps to
 * onTrackSelected and long-presses to onCreateContextMenu. onStart binds the audio service and
 * registers three receivers, and onStop undoes both, so every service and broadcast callback
 * arrives between those two calls.
 */
public class Audio165368 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {

    //
    // Constants
    //
    private static final String SETTINGS_NAME = "com.eldevio.masterkicauburungoffline.AudioActivity";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written to the activity-private preferences
     * in savePlayerState. PLAYLIST_MODE and REPEAT_MODE are written to the named SETTINGS_NAME
     * preferences, so shuffle and repeat choices outlive this screen and are read back by
     * getShuffleMode and getRepeatMode.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * These are context-menu group ids. onCreateContextMenu adds each entry with the track's
     * playlist index as the item id, so onContextItemSelected switches on the group to pick the
     * action and reads the item id to pick the track.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int ADD_TO_NOTIF_MENU_GROUP_ID = 2;
    private static final int ADD_TO_ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * These groups are handled by onContextItemSelected in the same way, with the item id holding
     * the playlist index that the action applies to.
     */
    private static final int PLAY_QUEUED_MENU_GROUP_ID = 11;
    private static final int QUEUE_MENU_GROUP_ID = 12;
    private static final int CANCEL_MENU_GROUP_ID = 13;
    private static final int LIST_ITEM_ID = 14;
    private static final int PLAY_STREAMED_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    /**
     * Codes 1 to 3 select the sound type and also serve as the runtime-permission request codes,
     * so onRequestPermissionsResult can map each code back to a RingtoneManager type. Code 50 is
     * separate because it marks the result coming back from the system write-settings screen in
     * onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs created through showDialog, onCreateDialog and onPrepareDialog:
     * one shows the collected track details and the other is the progress dialog shown while they
     * are fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These are bundle keys for the track-info state saved in onSaveInstanceState and read back in
     * onCreate, so an open info dialog or a lookup still in flight survives recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * This key stores lastHtml in the saved bundle, so the comparison done by
     * isDifferentFromLastHtml keeps its reference value across recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * These keys keep the title text and the refresh flags across recreation.
     * START_PROGRESS_WHEN_ACTION_READY maps to the refreshing field, which holds a spinner request
     * until the options menu exists.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    //
    // Member variables
    //

    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled, these flags decide which entries onCreateContextMenu adds
     * and whether onContextItemSelected acts on a chosen entry.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When this is true, onCreateOptionsMenu pins the toolbar share action as always shown; when
     * it is false, the share item is removed from the menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * This starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The blink runnable flips this on each tick, so it holds the visibility that the next tick
     * will apply.
     */
    private boolean blinkVisible = false;
    /**
     * Runnables from background lookups are posted through this handler so that dialog removal and
     * showDialog run on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * While playback is paused, the blinker shows and hides the current-time text on each tick. It
     * is started on Paused (from a broadcast, on service connect, or after a playlist load) and
     * stopped on Playing, Preparing, Stopped and in onStop. Each stop on a broadcast is followed
     * by forcing the view visible, so it never stays hidden.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet, or it may be gone; in that case the
            // tick does nothing and the toggle state stays unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip happens after the visibility is applied, so consecutive ticks alternate
                // between visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * These are placeholder colors until applyThemeColors runs from onCreate and again from
     * onToolbarSwatchReady. accentColor tints controls that are active, and defaultColor tints the
     * shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int defaultColor = -536870913;
    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace the shown text
     * instead of queuing one toast after another.
     */
    private Toast toast = null;

    /**
     * serviceBindPending stops onStart and playTrack from binding a second time while a bind is
     * still in progress. serviceBound becomes true only in onServiceConnected, and both flags are
     * reset in onStop after unbinding.
     */
    private boolean serviceBindPending = false;
    private boolean serviceBound = false;
    /**
     * This reference comes from the binder in onServiceConnected. It stays null until then, and
     * onDestroy sets it back to null, so almost every use is guarded by a null check or by
     * isPlayingThisPlaylist.
     */
    private AudioService audioService = null;
    private boolean cacheBound = false;
    /**
     * This is assigned only by cacheServiceConnection. The context-menu download, queue and delete
     * actions fall back to starting AudioCacheService with an Intent whenever it is still null.
     */
    private AudioCacheService cacheService = null;
    private PlaylistLoader playlistLoader;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This is the playlist currently shown. onServiceConnected may replace it with the service's
     * own instance when the two match, and the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcasts replace it with the manager's result.
     */
    private Playlist playlist = null;
    /**
     * onCreate sets this to false. When it is true, refreshPlaylistView and onServiceConnected
     * start track 0 once and then clear the flag.
     */
    private boolean autoPlayPending;

    /**
     * This is set to true when the activity hands over a non-configuration instance, and it is
     * reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * When true, the track list must be expanded or loaded by Audio165368_PlaylistManager instead
     * of being built directly from resources. This also decides whether onStop saves the playlist
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * This decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever
     * the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * This is non-null only after onCreateOptionsMenu has kept the refresh item.
     * showRefreshSpinner and hideRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * This records a spinner request made before the refresh item existed. onCreateOptionsMenu
     * acts on it, and it is also saved across recreation.
     */
    private boolean refreshing;
    /**
     * This task is cancelled and dropped in onStop, so its background pass never outlives the
     * visible screen.
     */
    private CacheStateTask cacheUpdateTask;

    /**
     * onStop sets seekBar and titleView to null, so the next use finds them again. A null
     * titleView also tells updateSeekBar to refresh the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * This mirrors the last text passed to setTrackTitle. It is saved across recreation and
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * This is true from the moment showTrackInfo shows the info dialog until that dialog is
     * confirmed or cancelled. Because it is saved, onPrepareDialog only fills the rows while it is
     * set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * onPrepareDialog fills the dialog from these strings. A null or empty artist, album, year,
     * statistics or description value hides that row's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * isDifferentFromLastHtml compares a stream URL with this value to decide whether live
     * metadata is fetched again. It is declared volatile so a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastHtml;
    /**
     * A non-null value means a track-info lookup was requested or is running for this item. It is
     * put in the saved bundle, so a lookup that was cut off by recreation is run again.
     */
    AudioItem pendingTrackItem;
    /**
     * This holds the running lookup task so it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * This checker is static, so it is shared by all instances of this activity and answers
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * The value -1 means no request is pending. These two fields carry the chosen sound type and
     * the track index through the write-settings screen and the runtime permission prompt, until
     * one of the result callbacks consumes them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * This index is passed to AccentColors.getName to build the share text when no track title is
     * available. The value -1 means it has not been resolved yet, and onCreate resolves it only
     * once.
     */
    int fallbackName = -1;

    /**
     * onCreate records the display rotation here.
     */
    private int displayRotation = -1;
    /**
     * This holds the primary swatch color that onToolbarSwatchReady paints behind the music
     * controls.
     */
    private int controlsColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        // This label names the screen's type for the base activity's analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker decides whether a parent screen can be reached, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
        // A swatch value of -1 means no primary color was extracted, so the controls keep the
        // background from their layout.
        if (swatchPrimary != -1) {
            controlsColor = swatchPrimary;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsColor);
            }
        }
        // The accent is applied even when it is -1, because applyThemeColors then falls back to
        // the toolbar theme color.
        applyThemeColors(swatchAccent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * result arrives later as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast with an
     * expanding-error status, and PlaylistManagerReceiver then replaces the playlist and hides the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio165368_PlaylistManager.class);

        // The expander is given the stored shuffle and repeat modes and is registered as the
        // manager's current playlist before the service starts, so the service works on a playlist
        // that already carries these settings.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio165368/playlist_637665_643741_165368";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio165368_PlaylistManager.setCurrentPlaylist(expander.build());

        // These four arrays are read in parallel: file, title, description and type for each
        // track, matched by position.
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio165368_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio165368_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio165368_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio165368_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165368_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to also write the expanded list to the same JSON
        // file that loadPlaylist reads later. That is why the PLAYLIST_EXPANDED handler, unlike
        // the PLAYLIST_LOADED one, does not call savePlaylist.
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // If the options menu has not been built yet, this only sets refreshing, and
        // onCreateOptionsMenu shows the spinner once the refresh item exists.
        showRefreshSpinner();
    }

    /**
     * Works out accentColor and defaultColor and tints every transport control with them. A swatch
     * of -1 means the accent comes from the toolbar theme attribute; otherwise the swatch is used
     * directly. defaultColor is the theme's inactive shade of the accent and tints only the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int swatchAccent) {
        if (swatchAccent == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the theme attribute is missing, so accentColor keeps its
            // previous value.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            accentColor = swatchAccent;
        }

        // defaultColor starts equal to the accent, so without a resolvable toolbar theme the
        // indicators take the accent color instead of an inactive shade.
        defaultColor = accentColor;
        int controlsThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (controlsThemeResId != 0) {
            defaultColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, controlsThemeResId), accentColor);
        }

        // Each view may be absent from the inflated controls layout, so each is null-checked on
        // its own. updateShuffleIcon and updateRepeatIcon later tint the indicators with the
        // accent when their mode is on.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved track-info and refresh state, then either builds the
        // playlist from resources or asks the manager to load it. Service binding and receivers
        // are left to onStart.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio165368_activity_title);

        // The controls layout is inflated into the stub. Passing NO_ID as the inflated id lets the
        // inflated view keep the id from its own layout, and if inflation returns null the stub is
        // hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility many times. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check here and
        // in many other places.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The fallback share name is resolved only once, while the field still holds -1.
        if (fallbackName == -1) {
            fallbackName = AccentColors.getDefaultIndex(this);
        }

        // A restored pendingTrackItem means a lookup was cut off by recreation. onPrepareDialog
        // starts that lookup again when the progress dialog is prepared, so a fresh playlist load
        // must not be given the usual maximum age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is put back right away, so the controls do not look empty until
            // the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These values restore a spinner request and the refresh-item visibility.
            // onCreateOptionsMenu reads both flags when it builds the menu.
            refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist to the receiver that onStart registers.
        if (!Audio165368_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165368_track_types,
                    R.array.Audio165368_track_files);
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays and shown at once, so no broadcast is involved.
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio165368/playlist_637665_643741_165368";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio165368_track_files, R.array.Audio165368_track_titles,
                        R.array.Audio165368_track_descriptions, R.array.Audio165368_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            } else {
                // An expandable playlist gets the refresh item and a load of the saved JSON file,
                // which is accepted if it is at most 86400000 ms (24 hours) old. The maximum age
                // is 0 instead when an info dialog is open or a lookup is pending. The manager
                // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out here.
            // After a recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165368_track_types,
                        R.array.Audio165368_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager is expanding, the spinner request is made now so it shows as soon
            // as the menu exists.
            if (Audio165368_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad container.
        AdManager.loadBanner(this, adContainer);

        // The current display rotation is recorded in displayRotation.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme colors are applied now with no swatch; onToolbarSwatchReady may apply them
        // again once a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the toolbar menu. Share is either pinned or removed depending on shareOptionEnabled,
     * and refresh is kept only when needRefresh is true. A spinner request recorded earlier in
     * refreshing is honored here, because this is the first moment the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed on to the base activity's inflater-aware variant with false as its
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Only SEQUENTIAL maps to the off entry; any other shuffle mode checks the on
                // entry.
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String status;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text is chosen in priority order. First comes the service's
                // now-playing text plus the item URI for remote items, then the local playlist's
                // current item, then the fallback name. For example, with a prepared service
                // playing "Dawn" from a remote item, the text is the listening_to string for
                // "Dawn", followed by a space and the item's uri.
                status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = getNowPlayingText(playlist.getCurrentItem());
                }

                // If every source gave an empty text, the listening_to string is built with the
                // resolved fallback name.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AccentColors.getName(this, fallbackName));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(share);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop goes to the service as a start command with its stop action. Nothing
                // happens until the service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position and playback state are saved before expansion replaces the
                // list, so refreshPlaylistView can scroll back to the same row.
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track: {
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Shuffle items leave handled false, so the superclass also receives this item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int whichButton) {
                                    // Clearing the flag when the dialog closes stops a later
                                    // recreation from preparing the dialog with old data.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog;
                // The progress dialog is indeterminate because the lookup tasks report only when
                // they finish, not how far along they are.
                dialog = progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, drops the pending item and removes
                        // the dialog, so the next showDialog builds a fresh one and
                        // onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // When there is no title, the info dialog shows the track_has_no_title
                            // string instead of an empty line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional field uses the same pattern: heading, divider and text are
                        // shown together when the value is non-empty and hidden together
                        // otherwise.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView valuesTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setText(trackInfoArtist);
                                valuesTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valuesTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setText(trackInfoAlbum);
                                valuesTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valuesTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setText(trackInfoYear);
                                valuesTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valuesTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setText(trackInfoShoutcast);
                                valuesTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        valuesTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setText(trackInfoDescription);
                                valuesTextView.setVisibility(View.VISIBLE);

                                // The scroll restore is posted so it runs after the dialog has
                                // been laid out. Scrolling before layout would have no content
                                // height to scroll within.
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
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valuesTextView != null) {
                                valuesTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // Three lookup paths. Live streams fetch server metadata with MetadataFetchTask
                // unless the URL equals lastHtml, in which case empty metadata is shown directly.
                // Asset tracks read an AssetFileDescriptor with AssetInfoTask. Any other track is
                // looked up by URL with RemoteInfoTask. Each task is stored in infoTask so it can
                // be cancelled.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.source.isLive()) {
                        // The comparison is false for a null URL or for one equal to lastHtml, and
                        // those cases skip the network fetch.
                        if (isDifferentFromLastHtml(pendingTrackItem.uri)) {
                            MetadataFetchTask.FetchCallback listener = new MetadataFetchTask.FetchCallback() {
                                @Override
                                public void onResult(final StreamMetadata info) {
                                    showTrackInfo(pendingTrackItem, info);
                                }
                            };

                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{pendingTrackItem.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                        }
                    } else {
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Results for non-live tracks are handed to an Audio165368$17
                                // built with this activity and the item pending at callback time.
                                new Audio165368$17(Audio165368.this, pendingTrackItem).onTrackInfo(info);
                            }
                        };

                        if (pendingTrackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;

                            try {
                                String uri = pendingTrackItem.uri;
                                // A non-empty playlist folder is put in front of the item URI. For
                                // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still ends with an
                                // info display built from empty metadata.
                                e.printStackTrace();

                                // The item is captured before the fields are cleared, so the
                                // posted runnable still knows which track to show. Posting also
                                // delays dialog removal until after onPrepareDialog has returned.
                                final AudioItem item = pendingTrackItem;
                                pendingTrackItem = null;
                                infoTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;

                            remoteInfoTask.execute(new String[]{pendingTrackItem.uri});
                        }
                    }
                } else {
                    // Nothing to look up, so just dismiss the progress dialog
                    if (handler != null) {
                        // Removal is posted rather than done here, because this code runs inside
                        // the preparation of that same dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();

        // Resetting here means the retain flag describes only the configuration change that is in
        // progress.
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable, and not while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio165368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again instead of believing a bind
            // is still pending.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            // Each receiver is set to null after it is unregistered, and onStart registers it
            // again only when it is null. This keeps every registration paired with one
            // unregistration.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // This also clears refreshing, so a spinner request does not survive the stop.
        hideRefreshSpinner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Before playing, the service is given the current playlist and its retry
                    // count is reset. The track index is the playlist's current index, or 0 when
                    // there is no playlist; player type 0 is sent with it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When the service plays some other playlist or none at all, the selection
                    // moves locally and the adapter redraws to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast that
                // confirms the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast for each mode.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_MENU_GROUP_ID:
                    // The chosen item becomes pendingTrackItem and the progress dialog is shown;
                    // onPrepareDialog then starts the lookup that fits the item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.source.isLive()) {
                                pendingTrackItem = audioItem;
                            } else {
                                pendingTrackItem = audioItem;
                            }
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case LIST_ITEM_ID:
                case PLAY_STREAMED_MENU_GROUP_ID:
                    playTrack(item.getItemId());
                    break;

                case PAUSE_MENU_GROUP_ID:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track. Turning autoplay off keeps the service from
                    // moving on by itself.
                    if (audioService != null && playlist != null) {
                        boolean okToProceed = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());

                        if (okToProceed && audioService != null) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean okToProceed = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());

                        if (okToProceed && audioService != null) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case RESET_MENU_GROUP_ID:
                    // Reset rewinds the service to 0 when the row is the playing track and clears
                    // the cached progress for its URI. For any other row, only the cached progress
                    // is cleared, which needs the cache service. The list is redrawn only when one
                    // of these happened.
                    if (audioService != null && playlist != null) {
                        boolean okToProceed = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(item.getItemId()), 0);
                            }
                            okToProceed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(item.getItemId()), 0);
                            okToProceed = true;
                        }

                        if (okToProceed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case PLAY_QUEUED_MENU_GROUP_ID:
                    // Only cacheable, non-live items are downloaded. With the cache service bound
                    // the call is made directly; otherwise a DOWNLOAD Intent starts
                    // AudioCacheService. The true value matches the AUTOPLAY extra sent in the
                    // Intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case QUEUE_MENU_GROUP_ID:
                    // This is the same download path as play-queued, but with autoplay off, so the
                    // file is only fetched.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case CANCEL_MENU_GROUP_ID:
                    // Cancelling needs the bound cache service; without it this item does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case DELETE_MENU_GROUP_ID:
                    // Deletion goes straight to the cache service when bound, and otherwise
                    // through a DELETE Intent carrying the item URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case RINGTONE_MENU_GROUP_ID:
                    // Setting a sound is a two-step flow. When system settings cannot be written,
                    // the user is first sent to the write-settings screen, and onActivityResult
                    // resumes the flow. The storage permission is then handled in
                    // setSoundWithPermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_RINGTONE_REQUEST_CODE,
                                    item.getItemId());
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE,
                                    item.getItemId());
                        }
                    }
                    break;

                case ADD_TO_NOTIF_MENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_REQUEST_CODE,
                                    item.getItemId());
                        } else {
                            requestWriteSettingsPermission(
                                    SET_NOTIFICATION_REQUEST_CODE, item.getItemId());
                        }
                    }
                    break;

                case ADD_TO_ALARM_MENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_ALARM_REQUEST_CODE,
                                    item.getItemId());
                        } else {
                            requestWriteSettingsPermission(
                                    SET_ALARM_REQUEST_CODE, item.getItemId());
                        }
                    }
                    break;

                case SHARE_MENU_GROUP_ID:
                    // The share text comes from getNowPlayingText. When it is empty, the
                    // listening_to string with the fallback name is used, and the chooser starts
                    // only if an Intent was built.
                    if (shareMenuEnabled) {
                        Intent iShare = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String status = getNowPlayingText(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                            AccentColors.getName(this, fallbackName));
                                }

                                // Start activity to pick app to share message
                                iShare = new Intent(android.content.Intent.ACTION_SEND);
                                iShare.setType("text/plain");
                                iShare.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (iShare != null) {
                            startActivity(iShare);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshing);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            // BIND_AUTO_CREATE creates the service if needed. The pending flag stays set until
            // onStop, because onServiceConnected sets serviceBound but does not reset it.
            serviceBindPending = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Create IntentFilter for Activity UI to receive player broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // The receiver is registered only when the field is null, which onStop ensures after
            // unregistering.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create IntentFilter for Activity UI to receive SetRingtoneService broadcasts
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create IntentFilter for Activity UI to receive PlaylistManager broadcasts
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Until the service connects, this leaves the seek bar disabled; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();

            PlaylistStatus status = Audio165368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()  {
        // The flag records that a configuration change is in progress; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // AudioItemListener implementation
    //

    @Override
    public void onTrackSelected(final int index) {
        // A negative index, for example from a row with no position, is ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    //
    // AudioItemMenuListener implementation
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(TRACK_INFO_MENU_GROUP_ID, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without a phone radio, matching the
            // check that setSystemSound makes later.
            if ((ringtoneMenuEnabled) && hasPhoneRadio()) {
                menu.add(RINGTONE_MENU_GROUP_ID, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ADD_TO_NOTIF_MENU_GROUP_ID, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ADD_TO_ALARM_MENU_GROUP_ID, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Helper functions
    //

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Clearing the task and pending item first means onSaveInstanceState no longer records a
        // lookup. The dialog work is posted because this may be called from a task callback on
        // another thread.
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // Empty metadata is recognized by identity with the StreamMetadata.empty()
                    // instance, and then only the title and description are shown.
                    if (info != null && info != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // When a song title is known, it goes two lines below the item title.
                            // For example, item "Live A" with song "Tune" gives "Live A", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online field selects the online status text; zero selects
                        // offline.
                        String status = (info.online != 0) ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // The statistics are five lines: status, current and unique listeners,
                        // peak, maximum and bitrate. Each line is a formatted string resource
                        // joined by the platform line separator.
                        trackInfoShoutcast = status + eol
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path has no artist, album or year, so the empty strings hide those rows
                    // in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the rows
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String url) {
        // Returns true only for a non-null URL that differs from lastHtml. While lastHtml is null,
        // every non-null URL counts as different.
        return url != null && !url.equals(lastHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stores the pending sound request, then asks for confirmation. Confirming opens the
        // system write-settings screen for this package, and its result returns to
        // onActivityResult with code 50. Declining or cancelling clears the stored request.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int clickedButton) {
                        switch (clickedButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intentSetGeneralSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intentSetGeneralSettings.setData(Uri.parse(
                                        "package:com.eldevio.masterkicauburungoffline"));
                                startActivityForResult(intentSetGeneralSettings,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        // Records the request, then either sets the sound at once when storage write access is
        // already granted, or asks for it. When a rationale is due, a confirm dialog comes first;
        // otherwise the system prompt is shown directly, and its answer arrives in
        // onRequestPermissionsResult with the same code.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int clickedButton) {
                                switch (clickedButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        final String[] PERMISSIONS_STORAGE = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                        // The request code is read from the field at click time;
                                        // the code stored above is what onRequestPermissionsResult
                                        // maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio165368.this,
                                                PERMISSIONS_STORAGE, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                final String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, requestCode);
            }
        } else {
            // The permission is already granted, so the request is consumed here and cleared right
            // after.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST_CODE:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_CODE:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setSystemSound(int index, int type) {
        // Checks run in order: external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and a ringtone also needs a phone radio. Each failure
        // shows its own toast; otherwise SetRingtoneService receives the item, the playlist folder
        // and the sound type.
        AudioItem audioItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Don't allow live stream to be set as ringtone or notification sound
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra(
                                "com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isPlayingThisPlaylist() {
        // This is true only when the service is bound, a playlist exists, and the service's
        // playlist matches it.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when the caller asks for it and the service is playing this
        // playlist; otherwise play is shown. Exactly one of the two ends up visible when both
        // exist.
        final boolean showPause = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        // Selects the index, then sends a play Intent for it. Nothing is sent if the adapter has
        // no item there or the service is not yet bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping titleView makes the next updateSeekBar pull the title from the service
                // again.
                titleView = null;

                // If the bind was lost, the play Intent is reused to bind again; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void savePlayerState() {
        // Saves the first fully visible row, using 0 when no row is fully visible. The playlist's
        // state and current index are saved only when a playlist exists, and commit writes
        // synchronously before onPause returns.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == android.support.v7.widget.RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, topIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time and later only swaps its playlist, so the
        // RecyclerView keeps its adapter. The scroll position is then restored from LIST_INDEX,
        // and a pending autoplay is resolved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio165368));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());

                // Autoplay starts track 0 when the service is stopped, or when it is paused on
                // another playlist. A pause on this same playlist is left alone.
                boolean playCurrentTrack = (audioService.isStopped());

                playCurrentTrack = playCurrentTrack
                        || (audioService.isPaused() && !playingThis);

                if (playCurrentTrack) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void showRefreshSpinner() {
        // When the refresh item exists, its action view becomes an indeterminate progress bar and
        // the request is consumed. Otherwise the request is kept in refreshing for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    private void loadPlaylist(long maxagemillis) {
        // Asks the manager to read the saved JSON file, accepting it only if it is no older than
        // maxagemillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.LOAD", null,
                this, Audio165368_PlaylistManager.class);

        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165368_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxagemillis);

        this.startService(intent);
    }

    private void savePlaylist() {
        // The playlist is registered as the manager's current one before the service starts, so
        // the service writes this instance.
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.action.SAVE", null,
                this, Audio165368_PlaylistManager.class);

        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165368_playlist.json");
        Audio165368_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * playing track selected when the service is already playing this playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance, a non-matching playlist is not handed
                // over at all. A matching one first gets the service's current track selected in
                // it.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first by item and then by URI. For example, if the service
                    // playlist says index 3 but its current item differs, the new playlist is
                    // searched instead, and an index of -1 leaves the selection unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Preserve current playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // The playlist is handed over here whenever the early return was not taken, including
            // when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so this returns true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneRadio() {
        // Devices report a radio unless the TelephonyManager says PHONE_TYPE_NONE; a missing
        // TelephonyManager counts as having one.
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }
        return hasRadio;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call and stays disabled unless the service plays
        // this playlist. When the track is prepared, the maximum becomes the duration, and a
        // position or duration of -1 is shown as 0:00. If playback is running, progressUpdater is
        // scheduled one second later.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after onStop or playTrack has
                    // cleared titleView.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again while playing, so this one post
                        // starts a once-per-second refresh that ends when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls from
                        // broadcasts and the updater would otherwise seek back to where playback
                        // already is.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored shuffle mode with SEQUENTIAL as the default. Enum valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(Audio165368.SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String displayMessage) {
        // Applies the mode to the local playlist and, if it is a separate object, to the service's
        // playlist, shuffling each one only once. The result is then persisted and the icon
        // updated, and a toast shows only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance as the local playlist, it has already
                // been shuffled above. Shuffling it again would reorder the same list a second
                // time.
                boolean differentPlaylists = (playlist != null) ?
                        !audioPlaylist.isSameInstance(playlist) : true;
                if (differentPlaylists) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffle.name());

                editor.commit();
            }
        }

        if (displayMessage != null) {
            if (displayMessage.length() > 0) {
                showToast(displayMessage);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only switches to the accent tint. SEQUENTIAL and
        // any other value reset the drawable and use the inactive tint.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // This mirrors getShuffleMode, with OFF as the default stored repeat mode.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(Audio165368.SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {
        // The repeat mode goes to the service, the local playlist, the icon and the preferences,
        // in that order. The toast follows the same rules as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (displayMessage != null) {
            if (displayMessage.length() > 0) {
                showToast(displayMessage);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS, the later SRC_IN accent
        // filter replaces the primary-color filter, so the accent tint is what remains.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is found once and reused; onStop does not clear this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view is touched, so a title set while the view is missing
        // is still saved across recreation.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds "Title (Album, Artist, Year)", leaving out missing parts. For example, title
        // "Dawn", album "Birds", artist "Artist A" and no year give "Dawn (Birds, Artist A)".
        // Remote items add a space and their URI. With no title, the URI alone is used. The result
        // is always wrapped in the listening_to string, even when empty.
        String status = "";

        String trackTitle = (audioItem != null) ? audioItem.title : "";
        if (trackTitle != null && trackTitle.length() > 0) {
            status = trackTitle;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                status = status + " (";
                if (hasAlbum) {
                    status = status + album;
                    if (hasArtist) {
                        status = status + ", " + artist;
                    }
                    if (hasYear) {
                        status = status + ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        status = status + artist;
                        if (hasYear) {
                            status = status + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            status = status + year;
                        }
                    }
                }
                status = status + ")";
            }

            if (audioItem.isRemote()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += audioItem.uri;
            }
        } else {
            String url = audioItem != null ? audioItem.uri : "";
            if (url != null && url.length() > 0) {
                status = (audioItem != null) ? audioItem.uri : "";
            }
        }

        return getString(R.string.listening_to, status);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The shared toast is created with empty text on first
        // use and then reused.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    //
    // BroadcastReceiver for receiving broadcasts from AudioService
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback never changes these controls.
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra(
                            "com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlaybackState constant, because
                    // valueOf rejects anything else.
                    switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                        case Playing:
                            // Playing refreshes the seek bar, which also starts the
                            // once-per-second updates, and stops the blink with the time shown.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            // Preparing shows the new title, shows pause, and resets the position
                            // to 0:00 for the upcoming track.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            // Pausing shows play and starts the time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // Stopped resets the position and controls, and clears the title
                            // unless it already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }

                    // The list is redrawn after each state change so the rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra(
                                "com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is blanked while the service is stopped and the title is
                    // not already no_track. An empty or missing text becomes the no_track string.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    // Errors take the title's place; a missing message leaves the title unchanged.
                    String errorMsg = intent.getStringExtra(
                            "com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * onStart creates and registers this receiver, and onStop unregisters it and sets the field to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    //
    // BroadcastReceiver for receiving broadcasts from SetRingtoneService
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // BroadcastReceiver for receiving broadcasts from PlaylistManager
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist is replaced. It is true when the service
                // has no playlist or matches the old local one, and then the service is re-pointed
                // at the new instance below.
                final boolean playerInSync = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio165368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the manager's playlist carried, so
                    // preferences win over saved files.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager, which the expanded
                    // path skips because expansion already saved it.
                    savePlaylist();

                    if (playerInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist gets the blink restarted, since the new
                    // list comes with fresh controls state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no usable saved playlist exists, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean playerInSync = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio165368_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playerInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.Audio165368.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing status extra is ignored; among statuses only ERROR_EXPANDING hides the
                // spinner.
                String statusString = intent.getStringExtra(
                        "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background pass over the playlist that brings cache entries in line with the files on disk
     * and with the player's state. It reads everything through activity, so that field must be set
     * before execute. It returns whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio165368 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // isMovingOnline comes from NetworkUtils.isCleanupEnabled and isMovingOffline from
                // NetworkUtils.isPrefetchEnabled.
                final boolean isMovingOnline = NetworkUtils.isCleanupEnabled();
                final boolean isMovingOffline = NetworkUtils.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean playingNowPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no row
                    // counts as the current track.
                    AudioItem currentAudio = playingNowPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;

                            boolean isCurrentAudio = audio.isSameAs(currentAudio);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A done entry is reset unless isMovingOnline is true and its
                                // target file exists. For example, with isMovingOnline false the
                                // negated clause is always true, so every done entry is marked not
                                // done.
                                if (cacheItem.done
                                        && !(isMovingOnline
                                        && activity.cacheService != null && uri != null
                                        && uri.length() > 0
                                        && new File(activity.cacheService.getTargetPath(uri))
                                        .exists())) {
                                    activity.cacheService.setDone(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When isMovingOffline is true, queued entries for cacheable,
                                // non-live items are downloaded without autoplay.
                                if (isMovingOffline
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audio.isCacheable()) {
                                        if (!audio.source.isLive()) {
                                            activity.cacheService.download(
                                                    audio.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingNowPlaylist || !isCurrentAudio) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is labeled STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left unchanged otherwise.
                            if (playingNowPlaylist && isCurrentAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the done flags are checked, because no player
                    // state exists to compare against.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.done &&
                                        !(isMovingOnline
                                        && activity.cacheService != null && uri != null
                                        && uri.length() > 0
                                        && new File(activity.cacheService.getTargetPath(uri))
                                        .exists())) {
                                    activity.cacheService.setDone(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's generic types are raw Objects.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean changed = (Boolean)result;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls, then unifies playlists. A
     * matching service playlist replaces the local one, so the adapter and service share one
     * instance. A service with no playlist, or an empty one, receives the local playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Restarts the time blink when the service was already paused before this screen
            // connected.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Keep the adapter on the service's playlist instance
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay starts track 0 once the service and playlist are both
                // present.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from the stored modes, because the service may have changed
            // them while this screen was away.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // After connecting, the cache service is told which cache file this screen uses.
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();
            cacheBound = true;

            cacheService.requestCache("Audio165368_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader reference is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once per second while playing. It stops posting itself when
        // playback stops, and it does nothing once onStop has cleared seekBar. A position of -1
        // shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
