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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click handler for the transport and mode buttons and as both list-adapter
 * listeners, so row taps reach playTrack and row long-presses reach onCreateContextMenu in this
 * class.
 */
public class Audio165377 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material"
     * to decide whether up-navigation has a reachable parent.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the text last passed to setTrackTitle. It is kept even when the title view is missing,
     * saved and restored with instance state, and compared with the no_track string when the
     * service stops.
     */
    private String statusText;

    /**
     * Filled in by playerConnection once binding completes and cleared in onDestroy. Binding is
     * asynchronous, so almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled in by cacheConnection. The cache menu actions call it directly when it is set and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The track* strings hold the track-info dialog's content. showTrackInfo fills them,
     * onPrepareDialog renders each one, and an empty or null value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable, so after recreation onCreate knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled when its result reaches showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's uri with this value; on a match the metadata fetch is
     * skipped and empty metadata is shown instead. It is saved and restored with instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog (id 2) is meant to be open. Its buttons clear it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's text and scroll views.
     */
    private View trackInfoView;

    /**
     * This screen's playlist. After onServiceConnected or a load it can be the very instance the
     * service holds, so index changes made here are then visible to the service.
     */
    private Playlist playlist;
    private PlaylistLoadTask loadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;

    /**
     * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next updateList or service connection starts track 0 and clears the flag.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when the resource arrays describe an expandable playlist. It controls saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private int rotation = -1;

    /**
     * -1 until onCreate swaps in the default accent index. The share actions use its name as
     * fallback text when nothing else is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * pendingType and pendingIndex carry a ringtone request through the permission round trip,
     * with -1 meaning none. The type is the context-menu group (1, 2 or 3), not the sound type
     * that setAsSound takes.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused, so each new showToast message replaces the text
     * of the one already showing.
     */
    private Toast toast = null;

    private CacheStateTask cacheStateTask;

    /**
     * defaultColor tints the active controls and text; iconColor is the inactive tint for the
     * shuffle and repeat indicators. applyColors recomputes both.
     */
    private int defaultColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound and serviceBinding together keep onStart and playTrack from binding the player
     * service a second time while a bind is done or in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries and whether the share toolbar action appear;
     * the matching handlers check them again before acting.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase for the current-time label, flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity. Background callbacks post dialog work
     * through it so that showDialog and removeDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for the player service. On connect it reconciles this screen's playlist with the
     * one the service already holds, then refreshes the UI.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The seek bar is enabled only when isPlaylistActive holds, so it is refreshed as soon
            // as the service reference exists.
            updateSeekBar();

            // A paused service should not show the blinking time label, so the blinker is stopped
            // here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If the service has no playlist or an empty one, it takes this screen's
                    // playlist. The retry count is reset and autoplay is turned off, so nothing
                    // starts on its own.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A refresh requested before the service was bound is carried out now by
                    // starting the first track.
                    if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }

            // The indicators reflect the stored modes, which win over whatever the service held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance comes out of the same ServiceBinder wrapper.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Asks the cache service for this screen's own cache data file as soon as it is
            // connected.
            cacheService.requestCache("Audio165377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; BlinkRunner decides
     * when ticks happen. Paused states stop it.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing; once playback stops, the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when the position is unknown; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Recolors the transport controls. A toolbarColor of -1 means "take it from the toolbar
     * theme"; any other value is used directly. The inactive iconColor is derived from the theme
     * and that color, and views missing from the layout are skipped.
     */
    private void applyColors(int toolbarColor)
    {
        // When the theme attribute resolves to 0, defaultColor keeps whatever value it had before.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        }
        else {
            defaultColor = toolbarColor;
        }

        iconColor = defaultColor;
        // iconColor starts as defaultColor and becomes the theme's inactive shade when a toolbar
        // theme exists; the shuffle and repeat indicators use it while off.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), defaultColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Builds the share text for an item. With a title, any artist, album and year are appended in
     * parentheses, joined by commas, and remote items get their uri added. For example, title
     * Song, artist Art and album Alb gives "Song (Art, Alb)". Without a title the uri is used. The
     * result is always wrapped in the listening_to format.
     */
    private String buildNowPlaying(AudioItem item)
    {
        String nowPlaying;

        if (item != null) {
            nowPlaying = item.title;

            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title never shows "()".
                if (showArtist || showAlbum || showYear) {
                    nowPlaying += " (";

                    if (showArtist) {
                        nowPlaying += artist;

                        if (showAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        nowPlaying += album;

                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (showYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items carry their uri so that whoever receives the share can reach the
                // stream.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
                else {
                    nowPlaying = "";
                }
            }
        }
        else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * carrying the current modes and this class name is staged for the manager first, then the
     * EXPAND intent starts it. The result comes back as a PLAYLIST_EXPANDED broadcast, which hides
     * the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165377_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio165377/playlist_637665_643741_165377";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist playlist = expander.build();
        Audio165377_PlaylistManager.stage(playlist);

        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165377_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165377_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165377_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165377_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165377_playlist.json");
        // The manager is told to save after expanding, so the rebuilt playlist lands in the same
        // file that loadPlaylist reads.
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved playlist file and passes maxAgeMillis along with
     * it. The caller picks the age: one day (86,400,000 ms = 24 × 60 × 60 × 1000) in onCreate and
     * onRestart, or 0 from onCreate in the track-info case. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.LOAD", null, this, Audio165377_PlaylistManager.class);

        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165377_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * True only when the service is known and its playlist matches this screen's. This gates
     * seeking, the routing of prev and next, the play/pause button state and all handling of
     * service broadcasts.
     */
    private boolean isPlaylistActive()
    {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stages the current playlist in the manager and asks it to write the same file that
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.action.SAVE", null, this, Audio165377_PlaylistManager.class);

        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165377_playlist.json");
        Audio165377_PlaylistManager.stage(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds this screen's previous instance, the index recovery below
                // is skipped and the new playlist keeps its own current index.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // If the service is playing unrelated content, the method returns early and
                    // does not replace that playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new playlist,
                    // first as an object and then by uri. For example, if the playing item moved
                    // from position 3 to position 5, indexOf returns 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An unresolved index (-1) or one out of range leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state over, so list rows render the right state
                // for the current track.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // The retry count is reset to 0 every time the service is given a playlist from this screen.
            audioService.retryCount = 0;
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4)
     * sound, after checking external storage, the playlist and the index. Live streams are
     * refused. A ringtone also needs a device with a phone type other than none. Each failure
     * shows a toast naming the sound kind through soundName.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularAvailable() || (ringtoneType != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference. It is enabled
     * only when isPlaylistActive holds. Once the service is prepared it sets the maximum and both
     * time labels and starts progressRunnable if audio is playing. It then installs a user-seek
     * listener and syncs the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null titleView, so the first refresh after either of
                    // them pulls the title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only while this playlist is
                        // active. The label follows the thumb in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {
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
     * A null uri never counts as new. A uri equal to lastBadHtml is not new either, which makes
     * onPrepareDialog show empty metadata instead of fetching.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Moves this playlist to index and tells the service to play that track. The service gets this
     * playlist first, with retries reset and autoplay off, then a play intent carrying
     * TRACK_INDEX. If the adapter has no item at that index, only the playlist's index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes the next updateSeekBar take the new title from the service.
            titleView = null;

            // The same play intent doubles as the bind intent when no binding exists yet;
            // otherwise the bound service's state is shown at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * ringtoneType here is the context-menu group (1 ringtone, 2 notification, 3 alarm). It is
     * also used as the permission request code, so onRequestPermissionsResult can map it back. If
     * storage permission is already granted, the sound is set at once; otherwise the request, or a
     * rationale dialog before it, runs first.
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex)
    {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingType, not the final parameter, is sent as
                                    // the request code; the two are equal here.
                                    ActivityCompat.requestPermissions(Audio165377.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
        else {
            // Group 3 maps to sound type 4, because soundName and SetRingtoneService use 4 for
            // alarms and throw on 3.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains why system-settings write access is needed. On OK it opens the system screen for
     * this package with request code 50, and onActivityResult continues with the storage step. Any
     * other choice or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * OK and Cancel share one listener, which branches on the button code; dismissing by back goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track-info fields and opens the info dialog. The work is posted to handler so the
     * dialog calls run on the handler's thread whichever thread delivers the result. The task and
     * pendingItem are cleared right away, which marks the fetch as finished.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity, so passing that instance
                    // means "no metadata": the shoutcast section is left empty and hidden.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title the dialog title reads as the item title, a blank
                            // line, then the song. For example, "Station" plus song "Tune" gives
                            // Station, an empty line, and Tune.
                            trackTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // A non-zero online flag picks the online text. Listener counts and
                        // bitrate each follow on their own line.
                        trackShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Album, artist and year are blanked so onPrepareDialog hides those sections;
                    // the scroll position is reset to the top.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * this playlist is active; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Even a playing service shows the play button when it is playing a different playlist.
        boolean active = (isPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode restores the normal shuffle icon in the inactive color; shuffle mode only
     * switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat off shows the repeat icon in the inactive color. One track switches to the repeat-one
     * icon and all tracks to the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor,  PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so a title set while the view is
     * missing can still be restored from instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator, and stores
     * the mode under REPEAT_MODE in the shared preferences file that getRepeatMode reads. The
     * toast is shown only for non-empty text, so menu selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call that follows already sees
                // the new value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both this playlist and the service's, and reshuffles when
     * switching on. The service's playlist is reshuffled only if it is a different instance, so a
     * shared instance is not shuffled twice. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences appPrefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored value wins. REPEAT_MODE defaults to OFF, and valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences appPrefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Looks the current-time label up lazily and does nothing if the layout lacks it; setTotalTime
     * below works the same way.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for toasts. Any other value, including menu
     * group 3, throws IllegalArgumentException, so callers must map alarm requests to 4 first.
     */
    private String soundName(int ringtoneType)
    {
        String ringtoneName;

        switch (ringtoneType) {
            case 1:
                ringtoneName = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * Works like getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and unknown stored names
     * throw from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences appPrefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
     * progressPending makes onCreateOptionsMenu do it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any deferred request for the spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist. It then
     * scrolls back to the row saved by saveListState under listIndex, or 0. A pending refresh
     * starts track 0 only when the service is stopped, or paused on a different playlist.
     */
    private void updateList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165377);
                recyclerView.setAdapter(listAdapter);
            }
            else {
                AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    private boolean canWriteSettings()
    {
        // The write-settings check exists only from API 23 (M); earlier versions always report
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularAvailable()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available. Only an explicit PHONE_TYPE_NONE blocks
        // setting ringtones.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the first fully visible row for updateList to restore. When no row is fully visible
     * the result is -1, which is stored as 0. The playback state and current index are stored
     * alongside.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            // Play always hands this screen's playlist to the service, even when the service was
            // on another one. It resumes at the playlist's current index, or at 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While active, previous and next go to the service. Otherwise only this
                // playlist's index moves and the list redraws to show the new selection.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles off, then one track, then all tracks, then off again.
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
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes are ignored.
        if (index >= 0)
        {
            playTrack(index);
        }
    }

    /**
     * Each entry's item id is the row index, so onContextItemSelected can read it back with
     * getItemId. The group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry appears only when isCellularAvailable is true.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && isCellularAvailable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ParentChecker, with key "material", whether the parent activity can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 50 is the return from the system write-settings screen. If write access is now
        // granted, the pending request moves on to the storage permission step; otherwise it is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The item id is the row index; -1 and unknown groups go to the superclass. Groups: 6 opens
     * info, 1–3 start the permission chain, 4 shares, 19 deletes the cached file, 12 and 11
     * download without and with autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, and 18 rewinds. Each handled group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // Setting pendingItem before showDialog(3) is what makes
                            // onPrepareDialog start the fetch for this item.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                case 1:
                    if (showRingtone) {
                        // Write-settings access comes first; the storage step follows from
                        // onActivityResult if it had to be requested.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    handled = true;
                    break;
                case 4:
                    if (showShare) {
                        Intent shareIntent;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String text = buildNowPlaying(audioItem);
                                // Falls back to the accent color's name when the built text is
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as an intent to AudioCacheService. The download cases
                            // follow the same pattern.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only cacheable, non-live items are downloaded.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                case 14:
                    playTrack(index);

                    handled = true;
                    break;
                case 15:
                    playTrack(index);

                    handled = true;
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is actually playing.
                        boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshList = false;
                        boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        // Rewinding the playing track seeks to 0 and resets its saved cache
                        // progress. A track that is not playing only has its cache progress reset,
                        // and only when the cache service is bound. The list redraws only if
                        // something changed.
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list and restores saved dialog and menu state, then gets a
     * playlist. If the manager is idle, an expandable playlist is loaded through it and any other
     * is built from resource arrays at once. If the manager is busy, its result arrives later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio165377_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultIndex(this);
        }

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch is treated as in progress when an item was pending or the info dialog was
            // open.
            getTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // onCreate itself never asks for the first track to start.
        needsPlaylistRefresh = false;
        if (!Audio165377_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165377_track_types, R.array.Audio165377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The load age is one day (86,400,000 ms) normally and 0 when track info was open
                // or pending.
                long maxAge = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio165377/playlist_637665_643741_165377";
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the stored modes, and shown without any service round trip.
                expander = expander.withResources(this, R.array.Audio165377_track_files,
                    R.array.Audio165377_track_titles, R.array.Audio165377_track_descriptions, R.array.Audio165377_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                updateList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags come from the resource arrays;
            // after recreation they come from the saved bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio165377_track_types, R.array.Audio165377_track_files);
            }

            if (Audio165377_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The first coloring uses the theme; onToolbarSwatchReady can recolor later.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the "getting track info" progress dialog. Any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog aborts the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog runs
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch, stops the blinker and drops the service reference, so late
     * callbacks skip the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent shareIntent;
        String nowPlaying;
        String text;

        switch (item.getItemId()) {
            // The scroll position is saved before the playlist is rebuilt, so updateList can
            // restore it afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                text = "";

                // With a prepared service, the share text comes from the service's now-playing
                // text, unless that equals no_track, followed by the uri of a remote current item.
                // Otherwise it is built from this playlist's current item.
                if ((audioService != null) && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Cases that leave handled false, including the shuffle items, fall through to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the list position here lets updateList restore it when the playlist is reloaded.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, it copies the saved track fields into the view; each empty field hides its
     * heading, divider and text. For dialog 3, it starts the info fetch for pendingItem, or closes
     * the dialog if there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of blank space.
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            textView.setText(trackTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description is laid out;
                            // before layout there is nothing to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream whose uri is new is asked for stream metadata; one that matches
                // lastBadHtml goes straight to showTrackInfo with empty metadata.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask.FetchCallback listener = new MetadataFetchTask.FetchCallback() {
                            @Override
                            public final void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // A new TrackInfoCallback is built for each result, tied to this
                            // activity and the item captured when the fetch started.
                            new TrackInfoCallback(Audio165377.this, item).onTrackInfo(info);
                        }
                    };

                    // Remote files are read through their uri. Bundled assets are opened as file
                    // descriptors under the playlist folder; for example, folder f and uri t.mp3
                    // give f/t.mp3.
                    if (!item.isAsset()) {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{item.uri});
                    }
                    else {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String trackUri = item.uri;
                            String folder = playlist.folder;

                            if ((folder != null) && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is closed and the
                            // item's basic info is shown without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else {
                // With nothing pending, for example after recreation, the progress dialog is
                // closed. This is posted so it runs after the current showDialog call completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes, so the menu always
     * reflects preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the menu groups that requestStoragePermission used. Group 3 maps to
        // alarm type 4, and any denial leaves the sound unset.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, denied and unknown codes included.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When the screen comes back, the playlist follows the manager's last status: an expanded
        // one is expanded again and a saved one is reloaded if under a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio165377_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read live from
     * the dialog only while it is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * A swatch of -1 leaves the controls background alone. tintColor goes to applyColors, where -1
     * again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(tintColor);
    }

    /**
     * Binds the player service with a START intent unless a bind exists or is in progress. It
     * registers each of the three receivers only if it is not already registered, then refreshes
     * the seek bar from whatever service is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio165377_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // The view references are dropped; the lazy lookups in updateSeekBar and setTrackTitle
        // find the views again when they are next needed.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that the manager finished loading or expanding, falls back to expanding
     * when a load fails, and hides the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean streamingMainPlaylist = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // Checked before playlist is replaced: was the service on the old playlist, or
                    // on none? Only then does the service get the new one. streamingMainPlaylist
                    // can be true only when audioService was non-null.
                    streamingMainPlaylist = ((currentPlaylist == null) || currentPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio165377_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist adopts the stored modes before it reaches the service,
                    // so a saved file cannot override the user's choice.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading keeps the file current with the applied modes.
                    savePlaylist();

                    if (streamingMainPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlaylistActive()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean streamingMainPlaylist = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    streamingMainPlaylist = ((currentPlaylist == null) || currentPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio165377_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Follows the same steps as the load branch, but without saving again, since
                    // the expand request asked the manager to save, and without refreshing the
                    // seek bar.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (streamingMainPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.eldevio.masterkicauburungoffline.Audio165377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player-service broadcasts into UI updates. Every action is ignored unless
     * isPlaylistActive holds, so another screen's playback never alters this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                    intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and a blinking 0:00, so the
                            // user sees that playback is starting.
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads the new duration and restarts progressRunnable
                            // for the playing track.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list redraws after every state change, so row icons follow the current
                    // track's state.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                }
                else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, real text is
                    // suppressed to an empty title unless the current title is no_track; for
                    // example, a stopped player showing "Song" gets "".
                    String text = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile cache records with the files on disk and with live
     * playback, then redraws the list if anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services are read; it must be set before execute, since
         * every step dereferences it.
         */
        Audio165377 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When isCleanupEnabled returns false, fileExists is always false, so every entry
                // marked done is reset to not done.
                boolean keepCached = NetworkUtils.isCleanupEnabled();
                boolean autoDownload = NetworkUtils.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as playing.
                    AudioItem servicePlayingItem = (active ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(servicePlayingItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.done) {
                                    boolean fileExists = ((keepCached && activity.cacheService != null) && ((uri != null) && (uri.length() > 0)) &&
                                        new File(activity.cacheService.getTargetPath(uri)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setDone(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded when prefetch is enabled. Otherwise,
                                // rows marked playing or streaming that are not the current track
                                // are reset to stopped.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!active || !isPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state follows the service: streaming or
                            // playing while audio runs, paused when paused.
                            if (active && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the done flags are checked against the files on
                    // disk.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.done) {
                                    boolean fileExists = ((keepCached && activity.cacheService != null) && ((uri != null) && (uri.length() > 0)) &&
                                        new File(activity.cacheService.getTargetPath(uri)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setDone(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;

            // Results from a cancelled task are dropped; otherwise the adapter redraws only when
            // at least one record changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
