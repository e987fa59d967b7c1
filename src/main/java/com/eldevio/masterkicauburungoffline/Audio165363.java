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

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks, so
 * AudioListAdapter calls onTrackSelected on a row tap and onCreateContextMenu on a long press.
 */
public class Audio165363 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * -1 means no accent index has been chosen yet; onCreate swaps in
     * AccentColors.getDefaultIndex, and the share actions use the name of this index as fallback
     * text.
     */
    int accentColor = -1;
    /**
     * Track-info dialog fields, filled by showTrackInfo, rendered by onPrepareDialog and kept
     * across recreation through the saved bundle; a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Uri of the last track whose info fetch failed; isNewHtml compares against it so a live track
     * that just failed is shown without metadata instead of being fetched again. Volatile, so a
     * write made on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. Set before showDialog(GET_TRACK_INFO), cleared on
     * success, failure or cancel, and saved in the bundle so a recreated activity can resume the
     * request.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, typed as TrackInfoTask and cast to its concrete class to execute;
     * cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the TRACK_INFO dialog is open; cleared by its OK button or by cancelling, and
     * saved so onCreate knows a dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description scroll view; saved while the dialog is open,
     * restored by a posted scrollTo and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when the two
     * match, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    private AudioService audioService;
    // Audio stuff
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitleText; saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Ringtone request kept across the permission dialogs and the system settings screen: type 1
     * to 3 from the context menu, plus the playlist position; -1 in either means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then shows the spinner once the item is created.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the refresh menu item is kept; it is tied to the playlist being expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; selects the manager load,
     * expand and save path instead of building the playlist in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are
     * available; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    // Track info
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private ImageButton pauseButton, playButton;
    private int toolbarColor;
    /**
     * Tint for the active controls; secondaryColor tints inactive shuffle and repeat states.
     * applyThemeColors overwrites both from the toolbar theme or the swatch text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound is true between onServiceConnected and onStop or a disconnect;
     * bindRequested stops onStart from calling bindService again while a bind is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: the first four decide which context-menu entries exist and whether their
     * actions run, showShareAction decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the current-time label takes on the next blink tick; each tick flips it, so the
     * label flashes while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Created on the main thread with the no-argument constructor, so it runs posted work on the
     * main looper; task callbacks post dialog and toast work through it.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Bind callbacks for AudioService. On connect they fetch the service instance, refresh the
     * controls and settle which playlist object the activity and the service share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the running
            // AudioService; this is the only place audioService is set.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            audioServiceBound = true;
            updateSeekBar();

            // A service that is already paused gets the blinking time display at once, matching
            // what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // If the current playlist isn't the same as the service's, then update the service
            if (playlist != null && audioService != null) {
                // Get the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // Update the service's playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // playlist, with its retry count reset and its auto-play flag turned off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the playlists match, the activity adopts the service's instance so both
                    // share one object and one current index, and the adapter is pointed at it; a
                    // non-matching playlist leaves both sides as they are.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Deferred auto-play starts here only once the service is connected, and the flag
                // is cleared so it fires once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators follow the modes stored in shared preferences, not the service's own
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect the service is asked to load the cache file
     * named after this activity; on disconnect the load task reference is dropped too.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.requestCache("Audio165363_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Reports whether the "material" parent can be reached, using the static parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires listeners, sets up the list, restores
     * saved state, then starts the playlist load or builds the playlist directly, and finally
     * loads the banner, records rotation and applies colors. Restoring state must come before the
     * load step because the saved flags choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio165363_activity_title);
        // Set up the media controls
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout file rather than taking one from the stub.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                // Just hide the view if we couldn't inflate it
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, as recyclerView is used here and by later methods
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaces the -1 marker, so an index set elsewhere before this point is kept.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultIndex(this);
        }

        // If we're recreating the activity from a previous state, restore the current position, etc.
        boolean needLoad = false;
        // needLoad becomes true when a track-info dialog was showing or a fetch was pending; it
        // forces the playlist load below to pass a maximum age of 0.
        if (savedInstanceState != null) {
            // Set the flag so we know to restore the dialog
            showingTrackInfo = needLoad = savedInstanceState.getBoolean(BundleKeys.SHOWING_TRACK_INFO);

            // Set the last bad html so we can compare it for changes
            lastBadHtml = savedInstanceState.getString(BundleKeys.LAST_BAD_7_HTML);

            // Restore pending track info
            pendingTrack = savedInstanceState.getParcelable(BundleKeys.GETTING_TRACK_INFO);
            // A pending fetch also counts as needing a load, even when no dialog was flagged as
            // showing.
            if (pendingTrack != null) {
                needLoad = true;
            }

            // Restore track info text
            trackInfoTitle = savedInstanceState.getString(BundleKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BundleKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BundleKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BundleKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BundleKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BundleKeys.TRACK_INFO_DESCRIPTION);
            // Restore track info scroll position
            trackInfoScrollY = savedInstanceState.getInt(BundleKeys.TRACK_INFO_SCROLL_Y, 0);

            // Puts the restored status text back into the title view and into statusText.
            statusText = savedInstanceState.getString(BundleKeys.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores the menu-related flags so onCreateOptionsMenu can rebuild the refresh item
            // and its spinner as they were.
            refreshProgressVisible = savedInstanceState.getBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BundleKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE);
        }

        // Load or expand the playlist
        pendingAutoPlay = false;
        // A load or expand already running in the manager is not started twice; in that case only
        // the flags and the spinner are brought in line with it.
        if (!Audio165363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165363_track_types, R.array.Audio165363_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age for a normal start; a restore
                // with a dialog or pending fetch passes 0 instead.
                loadPlaylist(!showingTrackInfo && !needLoad ? 86400000L : 0);
            } else {
                // A non-expandable playlist is built in place from the resource arrays with the
                // stored modes and shown at once, with no manager round trip or broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio165363/playlist_637665_643741_165363";
                expander = expander.withResources(this,
                        R.array.Audio165363_track_files,
                        R.array.Audio165363_track_titles,
                        R.array.Audio165363_track_descriptions,
                        R.array.Audio165363_track_types
                        );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here; on
            // a restore the saved flags from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165363_track_types, R.array.Audio165363_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner shown here is hidden again by a PLAYLIST_EXPANDED broadcast or an ERROR
            // broadcast with ERROR_EXPANDING status.
            if (Audio165363_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize and load ads
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // given text color.
        applyThemeColors(-1);
    }

    /**
     * Called with the header and title colors picked from the toolbar swatch; -1 as the header
     * color leaves the toolbar color and control background unchanged, but the title color is
     * always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchHeaderBackgroundColor, int swatchTitleTextColor) {
        if (swatchHeaderBackgroundColor != -1) {
            toolbarColor = swatchHeaderBackgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the managed dialogs. TRACK_INFO inflates its content into trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll offset; GET_TRACK_INFO is
     * an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DialogKeys.TRACK_INFO:
                // Both buttons and a cancel clear showingTrackInfo, so a dialog closed either way
                // is not reopened after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(
                        trackInfoView
                ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DialogKeys.GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, drops the pending track
                // and removes the dialog, so the next showDialog builds it fresh; nothing happens
                // when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DialogKeys.GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. TRACK_INFO copies the track-info fields into the dialog;
     * GET_TRACK_INFO is where the fetch actually starts, so showing the progress dialog is the
     * trigger for the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DialogKeys.TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text instead of
                        // hiding the title.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // follows the same rule: a non-empty value shows its heading, divider and
                    // text, otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling now would be clamped to a view that has no height
                            // yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the runnable runs, so a value set
                                // in between is the one used.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogKeys.GET_TRACK_INFO: {
                // prepare a task on the track info and start it
                final AudioItem track = pendingTrack;
                // Live sources get stream metadata through MetadataFetchTask; other tracks use
                // AssetInfoTask for bundled assets or RemoteInfoTask for everything else.
                if (track != null) {
                    if (track.source.isLive()) {
                        // Only start a download if the metadata address differs from the last failed one
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            final AudioItem currentTrack = track;
                            // On success the callback hands the track and metadata to
                            // showTrackInfo, which posts its own UI work.
                            trackInfoTask = new MetadataFetchTask(new MetadataFetchTask.FetchCallback() {
                                @Override
                                public void onResult(StreamMetadata streamMetadata) {
                                    showTrackInfo(currentTrack, streamMetadata);
                                }

                                @Override
                                public void onError(String s) {
                                    // Fetching the metadata failed
                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    // Failure handling is posted to uiHandler so the dialog and
                                    // toast calls run on its thread whichever thread reports the
                                    // error.
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                // Recording the failed uri makes the next request
                                                // for the same live track skip the fetch and show
                                                // the dialog with empty metadata.
                                                lastBadHtml = currentTrack.uri;

                                                removeDialog(DialogKeys.GET_TRACK_INFO);
                                                if (toast == null) {
                                                    toast = Toast.makeText(Audio165363.this, "", Toast.LENGTH_SHORT);
                                                }
                                                if (toast != null) {
                                                    toast.setText(R.string.no_track_info);
                                                    toast.show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            ((MetadataFetchTask) trackInfoTask).execute(track.uri);
                        } else {
                            // Same address as the last failed one, so show the track without stream metadata
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        // We need to start a new AudioInfo task
                        pendingTrack = track;
                        // use the appropriate AudioInfo task
                        final AudioItem currentTrack = track;
                        // Both callbacks capture currentTrack, so the result stays tied to the
                        // requested track even after pendingTrack is cleared.
                        TrackInfoListener audioInfoCallback = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo info) {
                                new Audio165363$17(Audio165363.this, currentTrack).onTrackInfo(info);
                            }

                            public void onError(String html) {
                                // Reading the track info failed
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            lastBadHtml = currentTrack.uri;

                                            removeDialog(DialogKeys.GET_TRACK_INFO);
                                            if (toast == null) {
                                                toast = Toast.makeText(Audio165363.this, "", Toast.LENGTH_SHORT);
                                            }
                                            if (toast != null) {
                                                toast.setText(R.string.no_track_info);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened with the playlist folder prepended: folder
                        // "music" with uri "a.mp3" opens "music/a.mp3"; a null or empty folder
                        // uses the uri alone.
                        if (track.isAsset()) {
                            trackInfoTask = new AssetInfoTask(audioInfoCallback);
                            try {
                                // Append the folder name to get the internal path for this file
                                String storedFilename = track.uri;
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    storedFilename = folderPath + "/" + storedFilename;
                                }
                                ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(storedFilename));
                            } catch (IOException e) {
                                // When the asset cannot be opened the task never runs, so this
                                // path repeats the error callback's work: clear state, record the
                                // uri, remove the dialog and show the no_track_info toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            lastBadHtml = currentTrack.uri;

                                            removeDialog(DialogKeys.GET_TRACK_INFO);
                                            if (toast == null) {
                                                toast = Toast.makeText(Audio165363.this, "", Toast.LENGTH_SHORT);
                                            }
                                            if (toast != null) {
                                                toast.setText(R.string.no_track_info);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any non-asset, non-live track is read remotely by uri.
                            trackInfoTask = new RemoteInfoTask(audioInfoCallback);
                            ((RemoteInfoTask)trackInfoTask).execute(track.uri);
                        }
                    }
                } else {
                    // No track was pending, remove the dialog
                    if (uiHandler != null) {
                        // With no pending track the dialog is removed in a posted runnable, so the
                        // removal runs after the current show call has returned.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DialogKeys.GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the toolbar menu from the options layout. The share item is forced into the action
     * bar or removed; the refresh item is kept only when needRefreshAction is set, and a spinner
     * asked for earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Always show the share action in the action bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cleared when the item is removed, so showRefreshProgress falls back
        // to setting the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the pending track and the service reference when the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The switch reads the mode from shared preferences through getRepeatMode, so the
                // check marks follow the stored choice.
                switch (repeatMode) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; anything not marked handled falls through to the base class,
     * including the two shuffle entries, which change the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                String textToSend = "";
                String title;
                // Without a prepared service, share text is built from the playlist's current
                // item; with one, it uses the service's now-playing text unless that is the
                // no_track text, plus the uri for remote items.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textToSend = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: now-playing text T on a remote item with uri U gives the
                    // listening_to text for T, then a space, then U.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToSend.length() > 0) {
                            textToSend += " ";
                        }
                        textToSend += audioItem.uri;
                    }
                }

                // Fall back to a default text
                if (textToSend.length() == 0) {
                    // When nothing usable was found, the text names the accent entry instead.
                    textToSend = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save our current playlist position
                savePlaybackPosition();

                // Expand the playlist
                expandPlaylist();

                handled = true;
                break;
            }
            // Playback menu
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries only count as handled when a playlist exists; otherwise they go
                // to the base class.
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
            // Only shows the no_current_track message; no scrolling or selection happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // If we didn't do anything here, the base class implementation will be called
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Control buttons. Next and previous go to the service when it plays this playlist, else they
     * move the local playlist index and redraw the list; play hands the playlist to the service
     * first; the shuffle and repeat buttons cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Without a playlist at all, next and previous only show the error_no_playlist toast.
        if (viewId == R.id.next) {
            if (isServicePlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.stop) {
            // stop the audio
            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.pause) {
            // Pause the audio
            if (audioService != null) {

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.play) {
            // Start the audio
            if (audioService != null) {
                // Play always gives the service this activity's playlist and resets its retry
                // count before sending the play intent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist; otherwise the playlist's current
                // index is sent as is.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", trackIndex);
                // The player type extra is always 0 here, as in the bind intent of onStart.
                playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isServicePlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Return from the system write-settings screen. Request code 50 is the one
     * requestWriteSettingsPermission uses; the result code is ignored and the permission is
     * checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Re-perform the operation that caused the write settings permission request
            if (canWriteSettings()) {
                // When writing is now allowed, the stored request moves on to the
                // storage-permission step; the pending values are cleared only when it is still
                // refused.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    requestStoragePermissionForRingtone(pendingRingtoneType, pendingItemId);
                }
            } else {
                // Clear the pending operation
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning to a stopped activity re-runs the manager step for expandable playlists: an
     * EXPANDED status expands again, SAVED reloads with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager at call time, so it reflects whatever step last
            // finished.
            PlaylistStatus status = Audio165363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: pending track, last failed uri, dialog flag and texts,
     * menu flags and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when present, so a restore finds null otherwise.
        if (pendingTrack != null) {
            outState.putParcelable(BundleKeys.GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(BundleKeys.LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(BundleKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BundleKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BundleKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BundleKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BundleKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BundleKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BundleKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BundleKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BundleKeys.START_PROGRESS_WHEN_ACTION_READY, refreshProgressVisible);
        outState.putBoolean(BundleKeys.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BundleKeys.STATUS_TEXT, statusText);
    }

    /**
     * Marks the instance as being retained across a configuration change before deferring to the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Leaving the foreground stores the list scroll position and playback state, and clears the
     * retained flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service and registers the broadcast receivers each time the activity becomes
     * visible; onStop undoes each step so the next onStart can repeat them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read fresh on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is still pending; the START action and
        // player type 0 go with the bind intent.
        if (!audioServiceBound && !bindRequested) {
            // Bind to the audio service for the selected player
            bindRequested = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null, so two onStart calls without an
        // onStop never register twice; onStop nulls them again.
        if (audioServiceReceiver == null) {
            // Create and register the receiver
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
            // Create and register the receiver
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create and register the receiver
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the seek bar is disabled here and
        // updated again from onServiceConnected.
        updateSeekBar();
    }

    /**
     * Brings the seek bar, time labels and play/pause buttons in line with the service. The bar is
     * enabled only when the service plays this playlist; progress comes from the service position,
     * and a one-second refresh is scheduled while playing.
     */
    private void updateSeekBar() {
        // The seek bar is looked up each time because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // An unprepared service leaves the bar enabled at progress 0 without touching the
                // time labels.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if the view hasn't been looked up yet
                    if (trackTitleView == null) {
                        // trackTitleView is null after onStop or playTrack, so this is when the
                        // title is refreshed from the service.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 is shown as progress 0 and "0:00"; a duration of -1 shows
                    // "0:00" as total time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTimeText(TimeFormat.format(totalPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call while playing schedules progressRunnable one second later, and the
                    // runnable keeps rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: the service seeks to the new position when it plays this
                // playlist, and the current-time label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser && audioService != null) {
                            if (isServicePlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The play/pause buttons are updated only on the enabled path; a disabled bar
                // leaves them as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Undoes onStart: saves the playlist, stops background work and blinking, unbinds the service,
     * unregisters the receivers, drops view references and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so an expand with
        // save-after-expanding is not raced by a second save.
        if (playlistExpandable && !Audio165363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        // Both flags are reset after unbinding so the next onStart binds again.
        if (audioServiceBound) {
            // Unbind from the audio service for the selected player
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // Clear references to the gui
        trackTitleView = null;
        // Dropping the views makes later calls look them up again, and makes progressRunnable stop
        // rescheduling itself.
        seekBar = null;

        // hide the refresh progress
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs the context-menu action. The item id holds the playlist position and the group id the
     * action, matching how onCreateContextMenu adds entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id holds the playlist position, and the group id holds the action (see
        // onCreateContextMenu). The numbers 1 to 3 are also the ringtone request types.
        int position = item.getItemId();
        // An id of -1 means the entry did not come from this activity's menu, so the base class
        // handles it.
        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case 1: // "Set as Ringtone"
                    // Ringtone, notification and alarm each go to the storage-permission step when
                    // settings may be written, otherwise they first ask for write-settings access
                    // with the same type and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // "Set as Notification Sound"
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // "Set as Alarm Sound"
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share builds the same text as the toolbar share, but for the chosen row; a
                // missing playlist or item shows an error toast and sends nothing.
                case 4: // "Share"
                    Intent intent = null;
                    // Share the specified item
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String textToSend = buildNowPlayingText(audioItem);
                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting pendingTrack before showDialog is required: onPrepareDialog reads it to
                // start the info fetch.
                case 6: // "Get Track Info"
                    // Show stream track info
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.source.isLive();

                            pendingTrack = currentItem;
                            showDialog(DialogKeys.GET_TRACK_INFO);
                        }
                    }
                    break;
                // Caching with auto-play true; cacheable, non-live items only. A bound cache
                // service is called directly, otherwise the same request goes to AudioCacheService
                // as a DOWNLOAD intent.
                case 11: // "Cache Track"
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Just use the service directly
                                Intent cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Same as the cache action above, but with auto-play false so the track is only
                // downloaded.
                case 12: // "Cache Track for Later Playback"
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Just use the service directly
                                Intent cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // "Play"
                    playTrack(position);
                    break;
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop only act when the service plays this playlist and the chosen row
                // is its current track; any other row does nothing.
                case 16: // "Pause"
                case 17: // "Stop"
                        if (audioService != null && playlist != null) {
                        boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsServicePlaylist) {
                            if (item.getGroupId() == 16) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            } else {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Restart from the beginning: when the row is the service's current track the
                // service seeks to 0, and the cached progress for its uri is set to 0 whenever the
                // cache service is bound; the list is redrawn if either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean dataChanged = false;
                        boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameAsServicePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            dataChanged = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                dataChanged = true;
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting a cached file uses the bound cache service when present, otherwise a
                // DELETE intent to AudioCacheService.
                case 19: // "Delete Cached File"
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                // Just use the service directly
                                Intent cacheIntent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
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
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int audioItemId) {
        if (audioItemId >= 0) {
            playTrack(audioItemId);
        }
    }

    /**
     * Builds the long-press menu for a valid position. Group ids 6, 1, 2, 3 and 4 are the ones
     * onContextItemSelected switches on, and each entry's item id is the position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Out-of-range positions or a missing playlist give an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices reporting a phone type, while
                // notification and alarm entries need only their switches.
                if (hasCellularTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * player's state, returning whether any entry changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by every step of the task, so it must be set before execute.
         */
        Audio165363 activity;

        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run from NetworkUtils.
                boolean autoDeleteOnNetworkChange = NetworkUtils.isCleanupEnabled();
                boolean cacheOnlyOnWiFi = NetworkUtils.isPrefetchEnabled();
                boolean changed = false;
                if(this.activity.audioService != null) {
                    AudioItem currentItem = null;
                    // currentItem is the service's track only when the service plays this
                    // playlist; otherwise AudioItem.empty() is used so no real track is taken as
                    // current.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if(currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            boolean currentTrack;
                            CacheItem.CacheState cacheState;
                            String trackKey = audioItem.uri;
                            currentTrack = audioItem.isSameAs(currentItem);
                            if(this.activity.audioCacheService.contains(trackKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackKey);
                                // A finished entry stays marked done only when cleanup is enabled,
                                // the key is non-empty and the target file exists; for example,
                                // with cleanup off every done entry is reset, and with cleanup on
                                // only entries whose file is gone are reset.
                                if(cacheItem.done && (!autoDeleteOnNetworkChange || this.activity.audioCacheService == null || trackKey == null || trackKey.length() <= 0 || !(new File(this.activity.audioCacheService.getTargetPath(trackKey))).exists())) {
                                    this.activity.audioCacheService.setDone(trackKey, false);
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // With prefetch on, a queued cacheable, non-live entry is
                                // downloaded without auto-play.
                                if(cacheOnlyOnWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
                                    // An entry still shown as playing or streaming that is no
                                    // longer the service's current track of this playlist is set
                                    // back to stopped.
                                    this.activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: streaming while
                            // playing gives STREAMING, local playback gives PLAYING, and paused
                            // gives PAUSED; a stopped service changes nothing here.
                            if(currentPlaylist && currentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the done-flag check runs.
                    int i = this.activity.playlist.size();

                    for(int j = 0; j < i && !this.isCancelled(); ++j) {
                        AudioItem audioItem = this.activity.playlist.getItem(j);
                        if(audioItem != null) {
                            String trackKey = audioItem.uri;
                            if (this.activity.audioCacheService.contains(trackKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackKey);
                                if (cacheItem.done && (!autoDeleteOnNetworkChange || this.activity.audioCacheService == null || trackKey == null || trackKey.length() <= 0 || !(new File(this.activity.audioCacheService.getTargetPath(trackKey))).exists())) {
                                    this.activity.audioCacheService.setDone(trackKey, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                result = changed;
            }

            return Boolean.valueOf(result);
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * One-second progress tick. It reschedules itself only while the service is playing and the
     * seek bar field is set, so pausing, stopping or onStop ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is passed to the bar as is, with "0:00" shown as the time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tick body handed to BlinkRunner; each tick flips the current-time label between visible and
     * invisible. It is started when playback pauses and stopped, with the label forced visible, on
     * prepare, play and stop.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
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

    /*
    For using shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String alertText) {
        // Sets the shuffle mode on the activity's playlist and on the service's playlist,
        // shuffling when turning it on, then updates the indicator, stores the mode under
        // PLAYLIST_MODE and shows the toast text if any. The menu path passes null and shows no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides share one playlist object it is shuffled only once, above; a
                // separate service playlist is shuffled on its own.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode reads the new value on the very next
        // call.
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    /*
    Repeat option
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alertText) {
        // Sets the repeat mode through the service and on the activity's playlist, updates the
        // indicator, stores it under REPEAT_MODE and shows the toast text if any.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    /**
     * Shows pause instead of play only when playback is on and the service plays this playlist;
     * buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // Only show the pause button if the audio service is playing the current playlist
        if (isPlaying && isServicePlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with secondaryColor; SHUFFLE
     * keeps the current icon and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        switch (mode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * primaryColor; OFF and unknown modes use the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (mode) {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives primaryColor from textColor, or from the toolbar theme when textColor is -1, and
     * secondaryColor as the theme's inactive shade of it, then tints the control views. Shuffle
     * and repeat get secondaryColor here and are retinted by their update methods.
     */
    private void applyThemeColors(int textColor) {
        // When the toolbar theme attribute does not resolve (0), primaryColor keeps its previous
        // value.
        if (textColor == -1) {
            int currentToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                primaryColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, currentToolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        // secondaryColor equals primaryColor unless the toolbar theme resolves to give an inactive
        // shade.
        secondaryColor = primaryColor;

        int currentToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, currentToolbarTheme), primaryColor);
        }

        // Playback indicators
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        playIndicator = (ImageView) findViewById(R.id.pause);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Shows the spinner on the refresh item when the item exists; otherwise it records the request
     * so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu build does not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshProgressVisible = false;
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * needs mounted external storage, refuses live streams, and refuses the ringtone type without
     * cellular telephony; the service gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // "mounted" is the Environment.MEDIA_MOUNTED value; any other state shows a message naming
        // the requested type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // RingtoneManager.TYPE_RINGTONE is 1, so notification and alarm sounds may
                        // be set on devices without a phone type, while ringtones may not.
                        if (hasCellularTelephony() || ringtoneType != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Sets the status text shown in the track title view.
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so it can still be saved and
        // compared later.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is found lazily and cached; it stays null when the layout lacks it.
     */
    private void setCurrentTimeText(String t) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    private void setTotalTimeText(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks for write-settings access. OK opens the system screen for this
     * package with request code 50, which onActivityResult uses to resume; any other button or a
     * cancel clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRingtoneType = requestType;
        pendingItemId = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));

                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Clear the pending operation
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending operation
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. When storage permission is missing, the user is asked (with
     * a rationale dialog if needed) using the request type 1 to 3 as request code; when it is
     * granted, the type is mapped and setAsRingtone runs at once.
     */
    private void requestStoragePermissionForRingtone(int requestType, int position) {
        pendingRingtoneType = requestType;
        pendingItemId = position;

        // The request is stored first so onRequestPermissionsResult can find the position when the
        // answer arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request code is the stored type, so onRequestPermissionsResult
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio165363.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Clear the pending operation
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending operation
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Context types map to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch (requestType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending operation
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Finishes a storage-permission request made with code 1, 2 or 3: on grant the stored position
     * is set as the matching sound; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // pendingItemId is the position saved by
                        // requestStoragePermissionForRingtone before the request.
                        setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    } else {
                    // permission denied.
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                    // permission denied.
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    } else {
                    // permission denied.
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending operation
        pendingRingtoneType = -1;
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingItemId = -1;
    }

    /**
     * Makes position current in the playlist and, when the adapter has an item there and the
     * service reference exists, sends the service a play intent for it; nothing is sent otherwise.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so the adapter must hold the same playlist; a position
        // it cannot resolve plays nothing, though the playlist index was already moved.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (listAdapter != null ? listAdapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // The service gets this playlist with retries reset and auto-play off before the
                // play intent names the track index.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the title view makes the next updateSeekBar fetch the now-playing text
                // again.
                trackTitleView = null;

                // When not bound yet, the play intent doubles as the bind intent; otherwise the
                // controls update right away.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.LOAD", null, this, Audio165363_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165363_playlist.json");
        // 0 is passed when the activity is being restored with a dialog up, 86400000 (24 hours)
        // otherwise.
        loadPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Saves through the manager, which reads the playlist from its static slot rather than from
     * the intent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.SAVE", null, this, Audio165363_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165363_playlist.json");
        // The slot must be set before startService so the manager sees this playlist.
        Audio165363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays, save it afterwards and
     * broadcast PLAYLIST_EXPANDED, and shows the refresh spinner until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165363_PlaylistManager.class);

        // Unlike onCreate, the expander gets no resource arrays; their ids travel as intent extras
        // instead, and only its modes, path and class name are used.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio165363/playlist_637665_643741_165363";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The built playlist goes into the manager's slot before startService, as in savePlaylist.
        Audio165363_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165363_track_files);
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165363_track_titles);
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165363_track_descriptions);
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165363_track_types);
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165363_playlist.json");
        // With saving requested here, the expanded branch of the receiver does not save again.
        expandPlaylistIntent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // The spinner is deferred if the refresh item is not created yet.
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible list row plus playback state and current index in this
     * activity's preferences; refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        // Save our current playlist position
        if (layoutManager != null) {
            // NO_POSITION, such as an empty list, is stored as 0.
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }

            // getPreferences is private to this activity, separate from the shared AudioActivity
            // file used for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);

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
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
     * stored list row, and runs deferred auto-play when the service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter == null) {
                // The activity serves as context and as both adapter listeners.
                recyclerViewAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165363);
                recyclerView.setAdapter(recyclerViewAdapter);
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerViewAdapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = null;
            // Scroll to the previous position
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The stored row defaults to 0 when nothing was saved yet.
                int lastPlayedSong = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastPlayedSong);
                }
            }

            // If we're flagged to start playing as soon as we can...
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on a different playlist; the flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Try to retrieve the mode from shared preferences first
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The other sources below are consulted only when this lookup leaves the mode null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            // Next, try to get the value from the current playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Try to retrieve the mode from shared preferences first
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // Next, try to get the value from the current playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default to off
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Builds the share text for one item inside the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; with album "B" only it gives "Song
     * (B)"; a remote item then gets a space and its uri appended.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String textToSend = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Without artist, album or year the title is used alone, with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    textToSend = trackName + " (";
                    if (hasArtist) {
                        textToSend += artistName;

                        if (hasAlbum) {
                            textToSend += ", " + albumName;
                        }
                        if (hasYear) {
                            textToSend += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            textToSend += albumName;

                            if (hasYear) {
                                textToSend += ", " + year;
                            }
                        } else if (hasYear) {
                            textToSend += year;
                        }
                    }

                    textToSend += ")";
                } else {
                    textToSend = trackName;
                }

                if (audioItem.isRemote()) {
                    if (textToSend.length() > 0) {
                        textToSend += " ";
                    }
                    textToSend += audioItem.uri;
                }
            } else {
                // An untitled item falls back to its uri; with neither, an empty string is
                // formatted in.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    textToSend = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, textToSend);
    }

    /**
     * Ends an info fetch. The task and pending track are cleared at once, then on the main thread
     * the progress dialog is removed, the fields are filled from the track and metadata, and the
     * TRACK_INFO dialog is shown.
     */
    void showTrackInfo(final AudioItem currentTrack, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DialogKeys.GET_TRACK_INFO);

                    // The metadata is compared by identity with StreamMetadata.empty(); only a
                    // different object fills the song title and the status lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // The stream song title goes two line breaks below the track title
                            // when it is non-empty.
                            trackInfoTitle = currentTrack.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = currentTrack.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast  = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = currentTrack.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // the description comes from the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DialogKeys.TRACK_INFO);

                    isNewHtml(currentTrack.uri);
                }
            });
        }
    }

    /**
     * Only checks that the service holds a matching playlist; it says nothing about whether audio
     * is actually playing.
     */
    private boolean isServicePlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Defaults to true: only PHONE_TYPE_NONE gives false, while a missing TelephonyManager or any
     * other phone type keeps true.
     */
    private boolean hasCellularTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    result = false;
                    break;
                }
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back-press
     * cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(
                message
        ).setPositiveButton(android.R.string.ok, 
                onClickListener
        ).setNegativeButton(android.R.string.cancel, 
                onClickListener
        ).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingCurrentPlaylist()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a state string that is not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            // Preparing shows the pause button, stops blinking, and resets bar and
                            // time to zero.
                            updatePlayPauseButtons(true);

                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing rereads everything through updateSeekBar, which also
                            // restarts the progress tick.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);

                            // Paused shows play and starts the blinking time display.
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                    }

                    // Update the currently playing track in the list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Each state change redraws the list so the row marking follows the current
                    // track.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update our seek bar
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while the service is stopped, any
                    // other text is replaced by "" unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager broadcasts: loaded or expanded playlists are installed, synced into the
     * service and shown; a failed load starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service is updated
                // when it has no playlist or one matching the activity's current one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio165363_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist replaces the activity's, and the stored modes are
                    // written into it before it is synced and shown.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync must come before refreshPlaylistView so the adapter and the deferred
                    // auto-play see the updated current index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist (in case an older version was loaded)
                    savePlaylist();

                    // Runs after syncServicePlaylist, so the service ends up holding this playlist
                    // either way.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the play/pause state
                    updateSeekBar();
                    if (audioService != null && isServicePlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand it
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, without the extra save, since the expand
                // request asked the manager to save.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio165363_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.Audio165363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status acts; a missing status string is ignored, and
                // valueOf throws on an unknown one.
                String statusString = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        /**
         * Moves the service onto updatedPlaylist. A different, non-matching service playlist is
         * left alone and nothing changes; for a matching one, the service's current track is found
         * in the updated playlist so its index carries over, and the playback state is copied.
         */
        private void syncServicePlaylist(Playlist updatedPlaylist) {
            if (audioService != null && updatedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist simply receives updatedPlaylist below.
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // Compared with the playlist field, which callers have just set to
                    // updatedPlaylist, so a shared instance skips the index search.
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        if (!servicePlaylist.matches(updatedPlaylist)) {
                            return;
                        }

                        // Playlists match
                        int playlistPosition = servicePlaylist.getCurrentIndex();
                        // The service playlist's index is reused only when its item there is the
                        // service's current item; otherwise the search goes by item, then by uri,
                        // and -1 when the service has no current item.
                        if (playlistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                            // Couldn't find the current item in the updated list, so get the
                            // index using the audioService's current item.
                            AudioItem serviceAudioItem = audioService.getCurrentItem();
                            if (serviceAudioItem != null) {
                                playlistPosition = updatedPlaylist.indexOf(serviceAudioItem);
                                if (playlistPosition == -1) {
                                    playlistPosition = updatedPlaylist.indexOfUri(serviceAudioItem.uri);
                                }
                            } else {
                                playlistPosition = -1;
                            }
                        }

                        // Advance in the updated playlist if that's where the audio service is playing
                        if (updatedPlaylist.isValidIndex(playlistPosition)) {
                            // An index that is not valid, such as -1, leaves the updated
                            // playlist's index unchanged.
                            updatedPlaylist.setCurrentIndex(playlistPosition);
                        }
                    }
                    // The updated playlist records the service's state, which savePlaybackPosition
                    // later stores by name.
                    updatedPlaylist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(updatedPlaylist);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a value means state saved
     * under the old key is no longer read.
     */
    private static class BundleKeys {
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String LAST_BAD_7_HTML = "LastBad7Html";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String STATUS_TEXT = "StatusText";
    }

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static class DialogKeys {
        static final int TRACK_INFO = 2;
        static final int GET_TRACK_INFO = 3;
    }

}
