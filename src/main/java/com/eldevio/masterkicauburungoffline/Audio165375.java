/*
 * Drives an Android screen that lists the tracks of one audio playlist and controls their playback
 * through a bound AudioService. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by Audio165375_PlaylistManager, which passes the result back
 * through a static slot and a broadcast; PlaylistManagerReceiver turns that into a new adapter
 * list and syncs it with the service. Transport buttons, the seek bar and the options menu send
 * intents to the service. AudioServiceReceiver mirrors the service's state, position and
 * now-playing text back into the controls, but only while the service holds a playlist matching
 * this one. A per-row context menu offers track info dialogs, sharing, cache actions and setting
 * the track as a ringtone, notification or alarm sound, with the request parked in
 * pendingRingtoneType and pendingItemPosition while write-settings and storage permissions are
 * asked for.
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
 * Implements the click listener for the transport buttons and the adapter's item and menu
 * listeners, so row taps arrive in onTrackSelected and row menus in onCreateContextMenu and
 * onContextItemSelected. CacheStateTask.doInBackground reads playlist, audioService and
 * cacheService from a background thread, so those fields are shared between threads.
 */
public class Audio165375 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioItemListener,
                   AudioListAdapter.AudioItemMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentResolver = new ParentChecker();
    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Walks the playlist on a background thread and reconciles each track's cache entry with the
     * file on disk and with what the audio service is doing. It returns a Boolean that tells
     * onPostExecute whether to redraw the rows. The activity field must be assigned before execute
     * is called, because doInBackground dereferences it without a check.
     */
    final class CacheStateTask extends AsyncTask {
        Audio165375 activity;

        @Override
        protected final Object doInBackground(Object args[]) {
            // Set whenever an entry's done flag or status is rewritten; it becomes the task's
            // result.
            boolean changed = false;
            // With no playlist or no cache service, nothing is inspected and the task returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once per run. The first one gates the on-disk check below:
                // while it is false, fileExists stays false, so every entry marked done is reset
                // to not done.
                boolean networkAvailable = NetworkUtils.isCleanupEnabled();
                boolean queueDownloads = NetworkUtils.isPrefetchEnabled();

                // With a bound audio service the loop also rewrites playing, streaming and paused
                // states. The else branch only repeats the on-disk check.
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays a playlist
                    // matching this one; otherwise tracks are compared against AudioItem.empty().
                    boolean isPlayingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingTrack = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before every track, so cancel(true) from onStop ends
                    // the walk early. Changes already written to the cache service stay in place.
                    for (int ndx = 0;
                         ndx < trackCount && !isCancelled();
                         ++ndx) {
                        AudioItem track = activity.playlist.getItem(ndx);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingTrack);
                            // Tracks without a cache entry skip straight to the now-playing check
                            // below.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A done entry whose target file is gone is flipped back to not
                                // done. Example: contains(uri) is true but exists() on
                                // getTargetPath(uri) is false, so setDone(uri, false) runs and
                                // changed becomes true.
                                if (item.done) {
                                    boolean fileExists = false;
                                    // The uri checks keep getTargetPath away from a null or empty
                                    // uri.
                                    if (networkAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String targetPath = activity.cacheService.getTargetPath(uri);
                                        File cacheFile = new File(targetPath);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDone(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries are started here when prefetching is on. Live
                                // sources and non-cacheable items are left queued.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        // The third argument is false, which matches the
                                        // download-only menu action that sends AUTOPLAY false.
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state its
                            // entry is left alone. These setStatus calls run whether or not the
                            // uri had a cache entry.
                            if (isPlayingThisPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the on-disk check runs, so playing states are
                    // left untouched.
                    int trackCount = activity.playlist.size();
                    for (int ndx = 0;
                         ndx < trackCount && !isCancelled();
                         ++ndx) {
                        AudioItem track = activity.playlist.getItem(ndx);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.done) {
                                    boolean fileExists = false;
                                    if (networkAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String targetPath = activity.cacheService.getTargetPath(uri);
                                        File cacheFile = new File(targetPath);
                                        fileExists = cacheFile.exists();
                                    }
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
            // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Redraws the whole list only when the run changed something, was not cancelled and
            // the list view still exists. The cast relies on doInBackground always returning a
            // Boolean.
            Boolean boolVal = (Boolean)arg;
            if (!isCancelled() && boolVal.booleanValue()
                    && activity.playlistView != null) {
                RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Toggled by the blinker runnable; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkOn = false;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Most methods test it
     * for null because the service connects asynchronously after the bind request.
     */
    private AudioService audioService;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the adapter. onServiceConnected may swap it for the service's own matching
     * instance; after that the screen and the service hold one object, so index and mode changes
     * made here reach the service too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask playbackTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainedForRestart;
    /**
     * True while the TRACK_INFO dialog is up. onPrepareDialog fills the dialog only when this is
     * set, and the flag is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the TRACK_INFO dialog, filled by showTrackInfo and saved and restored with the
     * instance state. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean playlistExpandable;
    /**
     * Item whose info is being fetched. It is set before GETTING_TRACK_INFO is shown and cleared
     * when a result or an error arrives. It is parcelled into the saved state, which lets onCreate
     * tell that a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under its own key. When it equals a live item's uri, the metadata fetch
     * is skipped and empty metadata is shown instead.
     */
    volatile String lastErrorHtml;
    /**
     * When set, the first track starts once both the service and the list are ready, in
     * onServiceConnected or updatePlaylistView, and the flag is then cleared. onCreate resets it
     * to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    /**
     * The refresh item kept by onCreateOptionsMenu. It is null before the menu is built or after
     * the item is removed, and then showProgressIndicator only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    private CacheStateTask cacheStateTask;

    private int toolbarColor;
    /**
     * ARGB placeholders that applyThemeColors replaces. The active color tints buttons and any
     * mode icon that is on; the inactive color tints mode icons that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and the unbind in onStop; onServiceDisconnected also clears
     * it.
     */
    private boolean serviceBound = false;

    /**
     * Ringtone request kept across the write-settings screen and the storage permission prompt. It
     * holds the menu group (1 ringtone, 2 notification, 3 alarm) and the row position; -1 in
     * either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    /**
     * Dialog ids for showDialog: the finished info dialog and its progress spinner.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from 1 to 3, which serve as the storage permission request codes.
     */
    private static final int SET_RINGTONE_PERMISSION = 50;
    /**
     * Accent index used for the fallback share text; it stays -1 until onCreate fills in the
     * default index.
     */
    int themeRes = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches. shareInActionBar pins the share action in the toolbar; the four flags
     * below decide which context-menu actions are offered and honoured.
     */
    private boolean shareInActionBar = true;

    private boolean shareMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean ringtoneMenuEnabled = true;

    /**
     * Set once a bind has been requested and cleared on unbind in onStop. This stops onStart and
     * playTrackAt from binding a second time while the connection is still pending.
     */
    private boolean serviceStarted = false;
    /**
     * Receives the audio service once it is bound. It refreshes the seek bar, resumes blinking if
     * playback is paused, and reconciles playlists: a service with no tracks is given this
     * screen's list, while a matching service list replaces this screen's list and the adapter's.
     * A list that fits neither case is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder carries a reference to the service; the cast assumes the bound service
            // hands out a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track shows its time blinking, the same as after a Paused broadcast.
            if(audioService.getState() == AudioService.PlaybackState.Paused ) {
                if (blinker != null)
                    blinker.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this list, with retries reset and autoplay turned
                // off.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                    if(playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and shuffle
                        // order. The adapter is pointed at the same object so the rows show that
                        // state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audiolistadapter = (AudioListAdapter)playlistView.getAdapter();
                        if(audiolistadapter != null)
                            audiolistadapter.setPlaylist(servicePlaylist);
                    }
                // A pending autoplay request waits for the service, then starts the first track
                // once the playlist exists.
                if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon( loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * Connection for the cache service; on connect it tells the service which cache file this
     * screen uses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name carries this screen's own prefix.
            cacheService.requestCache("Audio165375_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            playbackTask = null;
        }

    };
    private AudioCacheService cacheService;

    /**
     * Display rotation, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created along with the activity on its main thread. Runnables posted from fetch callbacks
     * therefore run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
     * layout space, so the controls do not shift. Callers that stop the blinker also force the
     * view visible, because it may stop while hidden.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkOn)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Shows pause and hides play only when playing is true and the service's playlist matches this
     * one; otherwise it does the reverse, so a screen for another list always offers play. 8 is
     * GONE and 0 is VISIBLE. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean bool = false;
        if(playing && isPlayingThisPlaylist())
            bool = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(bool)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(bool)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * True when the service's playlist matches this screen's list, whether or not audio is
     * playing; false when either side is null. updatePlayPauseButtons combines it with the playing
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag;
        if(audioService != null && playlist != null)
            flag = playlist.matches(audioService.getPlaylist());
        else
            flag = false;
        return flag;
    }

    /**
     * Rebinds the seek bar to the service and looks the view up again on every call. It enables
     * the bar only while the service holds this list, copies duration and position from a prepared
     * service, and starts the once-a-second progressUpdater while playing. With another list or no
     * service the bar is disabled; with an unprepared service it sits at 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when no title view is cached.
                    // playTrackAt and onStop clear that cache, so the next call refreshes the
                    // title.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // -1 marks an unknown position and is shown as 0:00; duration follows the same
                    // convention.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Polling runs only while playing. progressUpdater reposts itself and stops
                    // once playback pauses or ends.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags act: they seek the
                // service when it holds this list, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
    }

    /**
     * Copies the service position into the seek bar and time text, then posts itself again one
     * second later while the service is still playing. A position of -1 shows 0:00. Without a
     * service or a cached seek bar nothing happens, and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            int progress;
            if(audioService != null)
                if(seekBar != null) {
                    progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
        }

    };

    /**
     * Maps the system ringtone types 1 (ringtone), 2 (notification) and 4 (alarm) to display names
     * for error toasts. Any other value throws IllegalArgumentException; setRingtoneWithPermission
     * and onRequestPermissionsResult pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String s;
        switch(ringtoneType) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 4:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    /**
     * Null or empty text shows nothing. The single Toast is created once with empty text and then
     * retargeted, so fast repeated clicks update one toast.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * From API 23 on, writing system settings, which changing a ringtone needs, is a special
     * permission checked with Settings.System.canWrite. Older versions grant it at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if(Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE (0); a
     * missing manager counts as telephony present. It decides whether the ringtone action is
     * offered and allowed.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if(telephonymanager != null && telephonymanager.getPhoneType() == 0)
            flag = false;
        return flag;
    }

    /**
     * One listener serves both buttons and tells them apart by the button value. Dismissing the
     * dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(messageText).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks the request in the pending fields, then asks the user to open the system
     * write-settings screen for this package. The positive button starts that screen for result
     * SET_RINGTONE_PERMISSION, and onActivityResult resumes the request if access was granted. The
     * negative button, any other value and a cancel all clear the pending request.
     */
    private void requestWriteSettingsPermission(int itemType, int itemPosition) {
        pendingRingtoneType = itemType;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch(i) {
                // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                case -2:
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                    break;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the settings screen directly on this app's entry.
                    intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                    startActivityForResult(intent, SET_RINGTONE_PERMISSION);
                    break;
                default:
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }

        });
    }

    /**
     * Row taps arrive here; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position >= 0)
            playTrackAt(position);
    }

    /**
     * Lazy lookup; when the view is absent, the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Stores the text before looking up the view, so the title survives even when the controls are
     * not inflated.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves this list's cursor to index, hands the list to the service and sends the play action
     * with TRACK_INDEX. startService keeps the service running apart from the binding, and a bind
     * is requested if none exists yet; when already bound, the seek bar is refreshed at once.
     * Without an adapter item or a service, only the cursor moves. playlistView must already be
     * set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter topadapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = topadapter != null ? (AudioItem)topadapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the new track's
            // title.
            trackTitleView = null;
            if(!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks Audio165375_PlaylistManager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver falls back to expandPlaylist on the second one.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.LOAD", null, this, Audio165375_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165375_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A bare list carrying the path,
     * current modes and this class name goes into the manager's static slot, and the intent names
     * the resource arrays and asks for a save afterwards. The refresh item spins until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165375_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio165375/playlist_637665_643741_165375";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The seed list is stored before the service is started.
        Audio165375_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165375_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165375_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165375_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165375_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165375_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Puts the current list in the manager's static slot and asks the manager to write the JSON
     * file. Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.action.SAVE", null, this, Audio165375_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165375_playlist.json");
        Audio165375_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an indeterminate spinner in place of the refresh icon. Before the options menu exists
     * there is no item, so the request goes into progressPending and onCreateOptionsMenu replays
     * it.
     */
    private void showProgressIndicator() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any recorded request.
     */
    private void hideProgressIndicator() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * SHUFFLE only applies the active tint and keeps the current drawable. SEQUENTIAL and any
     * other value reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and the other values use the
     * plain repeat icon. ONE_TRACK and ALL_TRACKS get the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatMode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so ALL_TRACKS ends up with the
                    // active tint.
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Reads the saved shuffle mode, or SEQUENTIAL when none is stored. Enum.valueOf never returns
     * null but throws on an unknown name, so the fallback to the playlist, then the service, then
     * SEQUENTIAL runs only if getSharedPreferences returned null. The preferences file has a fixed
     * name, unlike the per-activity getPreferences used in savePlaylistState.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Object obj = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
            obj = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(obj == null)
            if(playlist != null)
                obj = playlist.shuffleMode;
            else
                if(audioService != null)
                    obj = audioService.getShuffleMode();
                else
                    obj = Playlist.ShuffleMode.SEQUENTIAL;
        return (Playlist.ShuffleMode) obj;
    }

    /**
     * Same scheme as loadShuffleMode, using REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Object obj = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
            obj = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(obj == null)
            if(playlist != null)
                obj = playlist.repeatMode;
            else
                if(audioService != null)
                    obj = audioService.getRepeatMode();
                else
                    obj = Playlist.RepeatMode.OFF;
        return (Playlist.RepeatMode) obj;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means there is no toolbar color; then only applyThemeColors runs, with the status bar
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Tint the music controls bar with the toolbar color if it exists
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Derives the two tints and applies them. The active tint is statusBarColor, or with -1 the
     * toolbar theme's color; if the theme attribute is absent, the previous active value stays.
     * The inactive tint starts equal to it and is replaced by a theme-derived variant when the
     * toolbar theme exists. Transport buttons and time texts get the active tint, shuffle and
     * repeat the inactive one, until updateShuffleIcon or updateRepeatIcon tints them again.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == -1) {
            // No color given: derive the active color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }

        } else {
            // If a specific color is passed, use it as active color
            activeColor = statusBarColor;
        }

        // Inactive color starts as the active color
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        final ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Builds a row's menu in which the group id picks the action and the item id carries the row
     * position, so onContextItemSelected needs no extra state. Only valid positions get a menu. A
     * null item gets a generic header and no info action, and the ringtone action also needs
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextItem = playlist.getItem(position);
            if(contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set by the menu builders; item id -1 goes to super. Each action
     * reads the row again from playlist by item id. Handled groups return true, and unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId() == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // Groups 11–19 are not added in onCreateContextMenu. They are handled here for
            // items coming from the list adapter's own menu.
            switch(item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) set the row's sound at once when
                // settings are writable, and otherwise ask for write-settings access first. A
                // disabled action is consumed without doing anything.
                case 1:
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(1, item.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                    break;
                case 2:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(2, item.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                    break;
                case 3:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(3, item.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                    break;
                case 4:
                    if(shareMenuEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(item.getItemId());
                            if(selectedItem != null) {
                                // The share text comes from the row's own metadata. startActivity
                                // runs only when an intent was built; otherwise a toast explains
                                // why.
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if(nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AccentColors.getName(this, themeRes));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only records the row and shows the progress dialog; onPrepareDialog starts the
                // actual fetch when that dialog appears.
                case 6:
                    if(playlist != null) {
                        AudioItem targetItem = playlist.getItem(item.getItemId());
                        if(targetItem != null) {
                            targetItem.source.isLive();
                            pendingTrack = targetItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads the row with autoplay, group 12 without it. A bound cache
                // service is called directly and the break skips the intent; otherwise the cache
                // service is started with DOWNLOAD and the same uri and AUTOPLAY values. Live or
                // non-cacheable items are ignored.
                case 11:
                    if(playlist != null) {
                        AudioItem targetItem = playlist.getItem(item.getItemId());
                        if(targetItem != null && targetItem.isCacheable() && !targetItem.source.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(targetItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", targetItem.uri);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem targetItem = playlist.getItem(item.getItemId());
                        if(targetItem != null && targetItem.isCacheable() && !targetItem.source.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(targetItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", targetItem.uri);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancels a download only through a bound cache service; without one nothing is
                // sent.
                case 13:
                    if(playlist != null && cacheService != null) {
                        AudioItem targetItem = playlist.getItem(item.getItemId());
                        if(targetItem != null)
                            cacheService.cancelDownload(targetItem.uri);
                    }
                    break;
                // Both groups start playback of the row.
                case 14:
                    playTrackAt(item.getItemId());
                    break;
                case 15:
                    playTrackAt(item.getItemId());
                    break;
                // Pause and stop act only on the service's current track of this list; a row from
                // another list, or a row that is not current, is ignored.
                case 16:
                    if(audioService != null && playlist != null) {
                        boolean status = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
                            status = true;
                        if(status) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        boolean status = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
                            status = true;
                        if(status) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds to the start. The current track is seeked to 0 and its cached progress
                // zeroed; any other row only has its cached progress zeroed, which needs the cache
                // service. The rows redraw when something changed.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean isSameList = false;
                        boolean updated = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
                            isSameList = true;
                        if(isSameList) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            updated = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            updated = true;
                        }
                        if(updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound cache service, or through a
                // DELETE intent when the service is unbound.
                case 19:
                    if(playlist != null) {
                        AudioItem targetItem = playlist.getItem(item.getItemId());
                        if(targetItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteFile(targetItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", targetItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds the controls, restores the instance state and then picks how to get the playlist.
     * When the manager is idle, a non-expandable list is built straight from resource arrays and
     * shown, while an expandable one is loaded from the saved JSON. When the manager is busy, its
     * result will arrive by broadcast, so only the flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio165375_activity_title);
        // The controls live in a ViewStub. NO_ID (-1) as the inflated id lets the inflated root
        // keep its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if(controls == null)
                stub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Data changes do not alter the recycler's size, so it can skip measuring itself on
        // updates. The recycler must exist in audio_main, because playTrackAt and the receivers
        // call getAdapter on it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if(themeRes == -1)
            themeRes = AccentColors.getDefaultIndex(this);
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState, key for key. restoringTrackInfo is
        // true when a fetch was pending or the info dialog was up.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes straight back into the view.
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every create; nothing in onCreate asks for autoplay.
        pendingAutoPlay = false;
        // When the manager reports it is loading, its result will arrive by broadcast, so no new
        // request is sent.
        if(!Audio165375_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio165375_track_types, R.array.Audio165375_track_files);
            if(!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio165375/playlist_637665_643741_165375";
                Playlist.PlaylistExpander loaded = expander
                    .withResources(this, R.array.Audio165375_track_files, R.array.Audio165375_track_titles, R.array.Audio165375_track_descriptions, R.array.Audio165375_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            } else {
                needsRefreshAction = true;
                // 0x5265c00 is 86,400,000 ms, which is 24 hours. A start with no info dialog up or
                // pending passes that age; otherwise 0 is passed.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 0x5265c00L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
        } else {
            // Only a fresh launch recomputes expandability; a recreation keeps the restored flags.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio165375_track_types, R.array.Audio165375_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if(Audio165375_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLane = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLane);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Initial tint from the toolbar theme; onToolbarSwatchReady may apply another one later.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the menu, pins share to the toolbar when shareInActionBar is set, and keeps the
     * refresh item only when needsRefreshAction is set. A spinner requested earlier is applied now
     * that the item exists. The three-argument super call belongs to the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showProgressIndicator();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Checks the radio items from the saved modes each time the menu opens. ONE_TRACK maps to
     * repeat_mode_single, and an unknown value maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleItem;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
                if(shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatId;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(repeatId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. The shuffle items leave result false, so they also reach
     * super.onOptionsItemSelected; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.share: {
                AudioItem currentTrack;
                String text = "";
                // A prepared service supplies the text: its now-playing title, unless that is the
                // no-track placeholder, plus the uri for a remote item. Example: title T and a
                // remote current item with uri U give the listening_to text for T, a space, then
                // U. Otherwise the list's current item is described by buildNowPlayingText, and an
                // empty result falls back to the accent name.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.isRemote()) {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + currentTrack.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentTrack);
                    }
                }
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AccentColors.getName(this, themeRes));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                result = true;
                break;
            }
            // Stop goes straight to the service; without one it is still reported as handled.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Saves the scroll position before the list is rebuilt from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // Only reports that there is no current track; result becomes true, so super is
                // skipped.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if(!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Applies shuffle to this list and to the service's list, then saves the mode. The service
     * list is shuffled separately only when it is a different object, so a shared instance is not
     * shuffled twice. commit writes synchronously. A toast appears only when a message is given,
     * which the shuffle button does and the menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = false;
                if(playlist != null)
                    isSamePlaylist = servicePlaylist.isSameInstance(playlist);
                if(!isSamePlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Pushes the mode to the service and to this list, updates the icon and saves REPEAT_MODE. The
     * toast rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen, granted access resumes the parked request and
     * refused access drops it. Other request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SET_RINGTONE_PERMISSION:
                if(canWriteSettings()) {
                    if(pendingRingtoneType != -1 && pendingItemPosition != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                } else {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of a ringtone request, after write-settings access. The menu group, 1 to 3,
     * doubles as the request code for WRITE_EXTERNAL_STORAGE, so onRequestPermissionsResult can
     * map it back. Without the permission the system prompt is shown, preceded by an explanation
     * dialog when the system asks for a rationale. With the permission the sound is set at once
     * and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemPosition) {
        pendingRingtoneType = requestCode;
        pendingItemPosition = itemPosition;
        // 0 is PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch(i) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio165375.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
        } else {
            // Group numbers map to system ringtone types: 1 to 1, 2 to 2 and 3 to 4. Any other
            // group sets nothing.
            switch(requestCode) {
                default:
                    break;
                case 1:
                    setRingtoneFromItem(itemPosition, 1);
                    break;
                case 2:
                    setRingtoneFromItem(itemPosition, 2);
                    break;
                case 3:
                    setRingtoneFromItem(itemPosition, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Final checks before handing the row to SetRingtoneService. External storage must be mounted,
     * the item must exist and not be a live stream, and a ringtone (type 1) needs telephony. Each
     * failure shows a toast, most of them naming the sound type.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if(!"mounted".equals(state))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        else
            if(playlist != null) {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(itemPosition))
                    selectedItem = playlist.getItem(itemPosition);
                if(selectedItem != null) {
                    if(selectedItem.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                    else
                        if(!hasTelephony() && ringtoneType == 1)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // The service receives the item, the playlist folder and the type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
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

    /**
     * Maps request codes 1 to 3 back to ringtone types 1, 2 and 4, and goes on only if the first
     * result is granted; an empty result array counts as denied. The pending request is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, 1);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, 2);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's own preferences; when no row is fully visible, -1 becomes 0. It runs in onPause
     * and before a refresh, and updatePlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
            if(mainPrefs != null) {
                SharedPreferences.Editor pEditor = mainPrefs.edit();
                if(pEditor != null) {
                    pEditor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        String playerState = playlist.playbackState.name();
                        pEditor.putString("playerState", playerState);
                        int itemIndex = playlist.getCurrentIndex();
                        pEditor.putInt("currentTrack", itemIndex);
                    }
                    pEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * scrolls to the saved row. If autoplay is pending and the service is bound, it may start the
     * first track.
     */
    private void updatePlaylistView() {
        if(playlistView != null) {
            if(playlistView.getAdapter() == null) {
                AudioListAdapter audiolistadapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165375);
                playlistView.setAdapter(audiolistadapter);
            } else {
                AudioListAdapter audiolistadapter = (AudioListAdapter)playlistView.getAdapter();
                if(audiolistadapter != null)
                    audiolistadapter.setPlaylist(playlist);
            }
            SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
            if(mainPrefs != null) {
                int listIndex = mainPrefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if(pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always starts track 0 and a
                // paused one does so only when it holds a different list. pendingAutoPlay is
                // cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service holds a
     * different but matching object, its current track is located in the new list: the service's
     * index is reused when it still points at the service's current item; otherwise the item is
     * searched by identity, then by uri. Example: service index -1 and a current item with uri U
     * at row 2 of the new list give current index 2. A service list that does not match returns
     * early and keeps its own list.
     */
    private static void syncServicePlaylist(Audio165375 page, Playlist pageList) {
        if(page.audioService != null && pageList != null) {
            Playlist servicePlaylist = page.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isSameInstance(page.playlist)) {
                    if(!servicePlaylist.matches(pageList))
                        return;
                    int serviceItemIndex = servicePlaylist.getCurrentIndex();
                    if(serviceItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex), page.audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = page.audioService.getCurrentItem();
                        if(serviceCurrentItem != null) {
                            serviceItemIndex = pageList.indexOf(serviceCurrentItem);
                            if(serviceItemIndex == -1)
                                serviceItemIndex = pageList.indexOfUri(serviceCurrentItem.uri);
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if(pageList.isValidIndex(serviceItemIndex))
                        pageList.setCurrentIndex(serviceItemIndex);
                }
                // Playback state is copied so the rows reflect what the service is doing.
                pageList.playbackState = page.audioService.getState();
            }
            // Also reached when the service had no list, so an empty service takes this one.
            page.audioService.setPlaylist(pageList);
            page.audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both swap in the manager's
     * list, reapply the saved modes, sync with the service and refresh the view; LOADED also saves
     * the list back and refreshes the seek bar, while EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, and SAVED does nothing.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Computed against the old list before it is replaced, and also true when the
                // service holds no list. A null service gives false, so the later setPlaylist call
                // always has a service.
                boolean isPlayingThisPlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isPlayingThisPlaylist = true;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the list through its static slot; a null slot leaves the
                // screen as it was.
                Playlist newList = Audio165375_PlaylistManager.getLoadedPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( Audio165375.this,  playlist);
                    updatePlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistToFile();
                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else
            if("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
            } else
            if("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean isPlayingThisPlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isPlayingThisPlaylist = true;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio165375_PlaylistManager.getLoadedPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( Audio165375.this,  playlist);
                    updatePlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideProgressIndicator();
            } else
            if("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
            } else
            if("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.ERROR".equals(s)) {
                // Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
                // handling, to stop the spinner.
                String statusName = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch(playlistStatus) {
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

    /**
     * Mirrors the audio service's broadcasts into the controls, and ignores all of them while the
     * service holds another list or is unbound.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) ;
            else if("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a valid state name, because Enum.valueOf throws on a
                // null or unknown name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets time and progress, shows the new title and the pause
                    // button, and stops any blinking.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts seek bar polling through updateSeekBar.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets the controls and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals( getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, so each one shows the current play
                // state.
                RecyclerView.Adapter audiolistadapter = playlistView.getAdapter();
                if(audiolistadapter != null)
                    audiolistadapter.notifyDataSetChanged();
            } else if("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when a seek bar is cached.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder. While stopped, a new text is
                // blanked unless the title already shows that placeholder.
                String status = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                if(status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    status = "";
                setTrackTitle(status);
            } else if("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title.
                String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET".equals(action)) ;
            else
                "com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Builds the two dialogs on first use. TRACK_INFO inflates its content into trackInfoView,
     * which onPrepareDialog fills, and dismissing it clears showingTrackInfo. GETTING_TRACK_INFO
     * is an indeterminate spinner whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO:
                AlertDialog.Builder trackInfoBuilder;
                LayoutInflater infoInflater = LayoutInflater.from(this);
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
                trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        showingTrackInfo = false;
                    }

                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        showingTrackInfo = false;
                    }

                });
                dialog = trackInfoBuilder.create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialoginterface)
                        {
                            // removeDialog discards the cached dialog, so the next showDialog
                            // builds a fresh one. With no running task, a cancel does nothing
                            // further.
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(GETTING_TRACK_INFO);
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
     * Runs each time showDialog displays a dialog. For TRACK_INFO it fills each section from the
     * trackInfo fields and hides a section's heading, rule and text when its value is empty. For
     * GETTING_TRACK_INFO it starts the fetch that fits the pending item: stream metadata for live
     * sources, file metadata for assets and remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText;
            titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title falls back to a placeholder instead of hiding the section.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream details and description follow the same show-or-hide
            // pattern; 8 is GONE, so hidden sections take no space.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(8);
                if (line != null)
                    line.setVisibility(8);
                if (text != null)
                    text.setVisibility(8);
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(8);
                if (line != null)
                    line.setVisibility(8);
                if (text != null)
                    text.setVisibility(8);
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(8);
                if (line != null)
                    line.setVisibility(8);
                if (text != null)
                    text.setVisibility(8);
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(8);
                if (line != null)
                    line.setVisibility(8);
                if (text != null)
                    text.setVisibility(8);
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog lays out its content,
                    // restoring the saved position.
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
            } else {
                if (header != null)
                    header.setVisibility(8);
                if (line != null)
                    line.setVisibility(8);
                if (text != null)
                    text.setVisibility(8);
            }
        }
    } else if(id == GETTING_TRACK_INFO) {
        final AudioItem audioitem = pendingTrack;
        if(audioitem != null) {
            if(audioitem.source.isLive()) {
                // A live stream whose uri differs from lastErrorHtml is queried for metadata; one
                // whose uri equals it gets empty metadata at once.
                if(hasNewErrorHtml(audioitem.uri)) {
                    pendingTrack = audioitem;
                    MetadataFetchTask.FetchCallback callback = new MetadataFetchTask.FetchCallback() {

                            @Override
                            public final void onError(String message)
                            {
                                // Errors clear the fetch state and dismiss the spinner through
                                // handler, which runs on the UI thread.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if(handler != null)
                                    handler.post(new Runnable() {

                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(GETTING_TRACK_INFO);
                                            }

                                });
                            }

                            @Override
                            public final void onResult(StreamMetadata streammetadata)
                            {
                                // showTrackInfo posts its own UI work to handler.
                                showTrackInfo(audioitem, streammetadata);
                            }

                    };
                    MetadataFetchTask metadatafetchtask = new MetadataFetchTask(callback);
                    trackInfoTask = metadatafetchtask;
                    metadatafetchtask.execute(new String[] {
                        audioitem.uri
                    });
                } else {
                    showTrackInfo(audioitem, StreamMetadata.empty());
                }
            } else {
                pendingTrack = audioitem;
                TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public final void onError(String message)
                        {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO);
                                        }

                                });
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // Non-live results are forwarded to TrackInfoLoadedListener.
                            new TrackInfoLoadedListener(Audio165375.this, audioitem).onTrackInfo(info);
                        }

                };
                if(audioitem.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(callback);
                    trackInfoTask = assetinfotask;
                    try {
                        String fileName = audioitem.uri;
                        // Assets sit under the playlist's folder. Example: folder F and uri a.mp3
                        // give F/a.mp3, while a null or empty folder uses the uri alone.
                        String audioPath = playlist.folder;
                        if (audioPath != null && !"".equals(audioPath))
                            fileName = audioPath.concat("/").concat(fileName);
                        AssetFileDescriptor asset = getAssets().openFd(fileName);
                        assetinfotask.execute(new AssetFileDescriptor[] {
                                asset
                        });
                    } catch (IOException ioexception) {
                        // openFd fails for a missing asset. The fetch state is cleared, and the
                        // spinner is replaced by a toast naming the track.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    Toast.makeText(Audio165375.this, getString(R.string.error_could_not_get_track_info, new Object[] {
                                        audioitem.title
                                    }), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteinfotask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteinfotask;
                    remoteinfotask.execute(new String[] {
                        audioitem.uri
                    });
                }
            }
        } else if (handler != null) {
            // With no pending item, the spinner is simply closed.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);
                }
            });
        }
    }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll position is stored only while
     * the dialog is shown; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                int currentScrollY = scrollView.getScrollY();
                trackInfoScrollY = currentScrollY;
                outState.putInt("TrackInfoScrollY", currentScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the transport and mode buttons. Play hands this list to the service and plays its
     * current index, or index 0 without a list; pause and stop send the matching actions.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // PLAYER_TYPE 0 matches the value onStart sends.
                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service holds this list, prev and next go to the service. Otherwise
                // only this list's cursor moves and the rows redraw, and without a list a toast
                // explains.
                case R.id.prev:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles shuffle based on the saved mode and shows a toast.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; an unknown saved mode
                    // changes nothing.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch(repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, acts on the manager's last saved status: EXPANDED expands again,
        // and SAVED reloads with the 24-hour max age. Any other status leaves the list as it is,
        // and ads are refreshed only on this path.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio165375_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(0x5265c00L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is retained across a configuration change; the next onPause clears
        // it.
        retainedForRestart = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and current track are saved whenever the screen leaves the
        // foreground.
        savePlaylistState();
        retainedForRestart = false;
    }

    /**
     * True when url is non-null and differs from lastErrorHtml. Example: with lastErrorHtml null,
     * any non-null url gives true; a null url always gives false.
     */
    private boolean hasNewErrorHtml(String url)
    {
        boolean flag = false;
        if(url != null && !url.equals(lastErrorHtml))
            flag = true;
        return flag;
    }

    /**
     * Builds share text for an item: the title, then whichever of album, artist and year are
     * present in parentheses, then the uri for remote items, all wrapped in the listening_to
     * string. Example: title T, album A, no artist and year Y give T (A, Y). An empty title falls
     * back to the uri or an empty string, and then the uri is not appended a second time.
     */
    private String buildNowPlayingText(AudioItem nsAudioItem) {
        String albumText = "";
        if(nsAudioItem != null)
        {
            albumText = nsAudioItem.title;
            if(albumText != null && albumText.length() > 0)
            {
                String album = nsAudioItem.album;
                String artist = nsAudioItem.artist;
                String year = nsAudioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    albumText = (new StringBuilder(String.valueOf(albumText))).append(" (").toString();
                    if(hasAlbum) {
                        albumText = (new StringBuilder(String.valueOf(albumText))).append(album).toString();
                        if(hasArtist)
                            albumText = (new StringBuilder(String.valueOf(albumText))).append(", ").append(artist).toString();
                        if(hasYear)
                            albumText = (new StringBuilder(String.valueOf(albumText))).append(", ").append(year).toString();
                    } else if(hasArtist) {
                        albumText = (new StringBuilder(String.valueOf(albumText))).append(artist).toString();
                        if(hasYear)
                            albumText = (new StringBuilder(String.valueOf(albumText))).append(", ").append(year).toString();
                    } else if(hasYear)
                        albumText = (new StringBuilder(String.valueOf(albumText))).append(year).toString();
                    albumText = (new StringBuilder(String.valueOf(albumText))).append(")").toString();
                }
                if(nsAudioItem.isRemote())
                {
                    if(albumText.length() > 0)
                        albumText = (new StringBuilder(String.valueOf(albumText))).append(" ").toString();
                    albumText = (new StringBuilder(String.valueOf(albumText))).append(nsAudioItem.uri).toString();
                }
            } else
            {
                String itemUri = nsAudioItem.uri;
                if(itemUri != null && itemUri.length() > 0)
                    albumText = nsAudioItem.uri;
                else
                    albumText = "";
            }
        }
        return getString(R.string.listening_to, albumText);
    }

    /**
     * Cancels any running info fetch and drops the service reference; the binding was already
     * released in onStop if it was active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Binds the audio service with the START action if no bind is active or pending, registers the
     * three receivers and refreshes the seek bar. Each receiver is created only when its field is
     * null, so a second onStart without an onStop does not register it twice; onStop unregisters
     * them and sets the fields back to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
            // later, so audioService is still null right after this call.
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.eldevio.masterkicauburungoffline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165375.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache task, stops blinking, unbinds and clears both flags so onStart binds again,
     * unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio165375_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        if(cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if(blinker != null) {
            blinker.stop();
        }
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so the next updateSeekBar looks them up again and refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * Entry point for metadata results. It clears the fetch state at once, then on the UI thread
     * closes the spinner, fills the trackInfo fields and shows TRACK_INFO. For a stream with a
     * song title, the dialog title is the item title, a blank line, then the song title. The
     * stream section lists status, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    StreamMetadata tmpStreamMetadata = streamMetadata;
                    removeDialog(GETTING_TRACK_INFO);
                    // Compared by reference, so only the shared empty instance counts as no
                    // metadata.
                    if(tmpStreamMetadata != null && tmpStreamMetadata != StreamMetadata.empty()) {
                        StringBuilder sb = null;
                        String newLine = System.getProperty("line.separator");
                        if(tmpStreamMetadata.getSongTitle().length() > 0) {
                            sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(newLine);
                            sb.append(newLine);
                            sb.append(tmpStreamMetadata.getSongTitle());
                            trackInfoTitle = sb.toString();

                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        sb = new StringBuilder();
                        String status = "";
                        // Any nonzero online value shows the online status.
                        if(tmpStreamMetadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        sb.append(status);
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(tmpStreamMetadata.currentListeners), Integer.valueOf(tmpStreamMetadata.uniqueListeners)
                        }));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(tmpStreamMetadata.peakListeners)
                        }));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(tmpStreamMetadata.maxListeners)
                        }));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(tmpStreamMetadata.bitrate)
                        }));
                        trackInfoShoutcast = sb.toString();
                        
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are always blanked here, so their sections stay
                    // hidden; the description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog only when it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    hasNewErrorHtml(audioItem.uri);
                }

            });
    }

}
