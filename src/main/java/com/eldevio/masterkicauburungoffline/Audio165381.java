/*
 * Shows one fixed playlist of audio tracks in a list, with play, pause, previous and next buttons,
 * a seek bar, shuffle and repeat indicators, and per-track context actions, and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays or,
 * when it is expandable, loaded or expanded by Audio165381_PlaylistManager. The manager reports
 * back through broadcasts that PlaylistManagerReceiver handles by swapping in the new playlist and
 * handing it to the service. The service's state, position, title and error broadcasts reach
 * AudioServiceReceiver, which acts only while the service is playing a playlist that matches this
 * one. onStart binds the service and registers the receivers, and onStop undoes both, so every
 * service-dependent path checks audioService for null. Shuffle and repeat modes persist in a
 * shared preferences file, while list scroll position and playback state persist in the activity's
 * own preferences.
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

import com.eldevio.masterkicauburungoffline.CacheItem.CacheState;
import com.eldevio.masterkicauburungoffline.Playlist.AdvanceReason;
import com.eldevio.masterkicauburungoffline.Playlist.ExpandMode;
import com.eldevio.masterkicauburungoffline.Playlist.RepeatMode;
import com.eldevio.masterkicauburungoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own listener for the
 * adapter's row taps and row context menus. That lets the adapter report a track index that maps
 * straight into playlist positions.
 */
public class Audio165381 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.AudioItemListener,
        AudioListAdapter.AudioItemMenuListener
{
    private static boolean enabledFlag = true;
    
    /**
     * A single checker shared by every instance of this activity, used by isParentReachable to
     * decide whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    /**
     * Created in onCreate. Several methods call getAdapter() on it without a null check, so it
     * must exist before any receiver or click can fire.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaylistState and refreshList use it to store and restore the first
     * visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu. It stays null when needRefreshAction is
     * false or before the menu has been built, and showRefreshProgress then records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu applies it, and it is saved and restored across recreation so a running
     * expansion keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. onCreate sets it from playlistExpandable, and
     * it is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It selects between loading through the manager and building directly in onCreate, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * Looked up lazily wherever it is used. updatePlayPauseButtons keeps exactly one of this and
     * pauseButton visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The activity's working playlist. onServiceConnected may replace it with the service's own
     * instance when the two match, and the manager receiver replaces it with the manager's current
     * playlist after a load or expansion.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. A disconnect
     * leaves the reference in place, so callers test for null rather than relying on
     * audioServiceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    /**
     * A background cache reconciliation task. onStop cancels it and clears this field so it does
     * not outlive the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    
    /**
     * The values that onPrepareDialog(2) copies into the track info dialog. The track info
     * callbacks fill them, and they are saved and restored in the instance state so the dialog can
     * be rebuilt after recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched while progress dialog 3 is shown. It is saved
     * as a parcelable, and a restored value makes onCreate treat track info as in progress. It is
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. onDestroy cancels it, as does cancelling the progress dialog, and
     * each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value. It is carried across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. onPrepareDialog fills the dialog only when it is set, and onCreate passes a
     * maximum age of 0 instead of one day when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2). onSaveInstanceState reads the scroll offset of its scroll
     * view, so the offset survives rotation.
     */
    private View trackInfoView;
    /**
     * One Toast instance, created on first use and then reused, so each new message replaces the
     * text of the same toast.
     */
    private Toast toast = null;
    
    /**
     * Set to true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * When set, the next refreshList or service connection starts playback at index 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistSync;
    
    /**
     * Together with pendingRequestCode, this remembers which track is waiting for a permission
     * grant or for the write-settings screen. A value of -1 means nothing is pending. The
     * permission and dialog paths reset both fields whenever the request ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the pending sound type: 1 for ringtone, 2 for notification and 3 for alarm, matching
     * the context menu group ids. This value is also used as the runtime permission request code.
     */
    private int pendingRequestCode = -1;
    
    /**
     * applyThemeColors recomputes both tints. Active controls use activeTint, and the shuffle and
     * repeat indicators use inactiveTint while their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * The toolbar background color from onToolbarSwatchReady, which is also painted onto the music
     * control panel.
     */
    private int toolbarColor;
    /**
     * An accent color index. It is -1 until onCreate fills in the default, and the share actions
     * use its name as fallback text.
     */
    int accentColor = -1;
    /**
     * The last text passed to setTrackTitle. It is saved and restored, and comparing it with the
     * no_track string decides whether a stop blanks the title.
     */
    private String statusText;
    
    /**
     * Set and cleared by the connection callbacks. onStop unbinds only when it is set.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set before binding so that onStart and playTrackAt do not bind a second time while a
     * connection is still pending. onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceStarted = false;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The four view references below are looked up lazily. trackTitleView being null is also the
     * signal that updateSeekBar should fetch the now-playing text again, which is why playTrackAt
     * and onStop clear it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Flips on each blinker tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Fetch callbacks post dialog updates through it
     * so that those updates run on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Each of these flags gates one context menu entry and the matching branch in
     * onContextItemSelected. shareActionEnabled separately gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * The display rotation sampled once in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * The adapter reports a row tap here. Negative indexes are ignored, so only a real row starts
     * playback.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * The group id encodes the action and the item id carries the playlist index. Group 6 is track
     * info, added only when the item exists. Group 1 is ringtone, 2 is notification sound, 3 is
     * alarm sound and 4 is share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry appears only when the device reports a phone type.
            // hasPhoneService treats a missing TelephonyManager as having a phone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Returns true only for a non-null string that differs from lastBadHtml, and false for null.
     * onPrepareDialog(3) uses it to choose between fetching stream metadata and showing the dialog
     * with empty metadata.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        if (badHtml != null) {
            return (!badHtml.equals(lastBadHtml));
        }
        return false;
    }
    
    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    // Carries the current track position over from the service's playlist to the new one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist. Otherwise the service
        // ends up holding newPlaylist, unless the match test below returns early.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current instance, the current
                // index is left alone and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playlist that does not match the new one means the service is
                    // playing something else. The method returns without touching the service, so
                    // that playback continues undisturbed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    
                    // The service playlist's index is trusted only when the item at that index is
                    // the item the service is actually playing. Otherwise the current item is
                    // searched for in the new list, first by equality and then by uri. For
                    // example, if the service list says index 4 but the playing item sits at index
                    // 7 of the new list, the new list's index becomes 7.
                    int previousIndex = servicePlaylist.getCurrentIndex();
                    if ((previousIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(previousIndex),
                                               audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            previousIndex = newPlaylist.indexOf(currentItem);
                            if (previousIndex == -1) {
                                previousIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            previousIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(previousIndex)) {
                        newPlaylist.setCurrentIndex(previousIndex);
                    }
                }

                // Copying the service's state lets the list and the buttons show the same playing,
                // paused or stopped state that the service reports.
                newPlaylist.playbackState = audioService.getState();
            }
            
            // Reached when the service has no playlist, holds the activity's own instance, or
            // holds a matching list. The retry counter restarts for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
        
    /**
     * Receives the outcome broadcasts of SetRingtoneService, which setTrackAsSound starts. onStart
     * registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    /**
     * Handles the playlist manager's results for this activity's playlist. Loaded and expanded
     * results replace the working playlist. A failed load falls back to expanding from resources,
     * and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean shouldSync;
            Playlist newPlaylist;
            
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it tells whether the
                // service had no playlist or was following the old activity playlist. Computing it
                // after the swap would compare against the new list instead.
                shouldSync =  ((audioService != null) &&
                               ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().matches(playlist)));

                // The user's saved shuffle and repeat modes override whatever the loaded playlist
                // carried.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();
                
                // The manager publishes its result through a static current playlist rather than
                // through the intent. A null result leaves the activity unchanged.
                newPlaylist = Audio165381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list, now carrying the user's modes, is written back to the same
                    // playlist file through the manager.
                    savePlaylist();

                    // When the service was following the old list, it is handed the new one even
                    // if syncServicePlaylist returned early because the lists did not match.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the blinker is stopped after the
                    // reload.
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from resources.
                // That also starts the refresh spinner, which an EXPANDED or ERROR broadcast later
                // hides.
                expandPlaylist();

            } else if ("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding.
                shouldSync =  ((audioService != null) &&
                               ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().matches(playlist)));

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();
                
                newPlaylist = Audio165381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                // Runs even when no playlist came back, so the spinner never outlives the
                // expansion.
                hideRefreshProgress();

            } else if ("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING hides the
                // spinner, and other statuses are ignored.
                String statusString = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Turns playback service broadcasts into UI updates for the control panel and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events are ignored while the service plays a playlist that does not match this one,
            // so another screen's playback does not move this seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the title is refreshed from the service, the pause button
                    // is shown, the time starts blinking and the position is reset to 0:00 before
                    // any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        
                    case Playing:
                        // updateSeekBar sets the maximum to the new duration and schedules
                        // progressUpdater, so the bar starts advancing.
                        updateSeekBar();
                        
                        updatePlayPauseButtons(true);
                        
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                        
                    // After onStop the seek bar field is null, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // A stop clears the title unless it currently shows the no_track text. For
                        // example, the title "Song A" becomes empty, while "no track" stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    
                    default:
                        break;
                }
                
                // Every state change redraws all rows so that their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // while the service is stopped, unless the title already reads no_track, matching
                // the Stopped branch.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                }
                
                setTrackTitle(newTitle);
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                // Service errors replace the title. A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);  
                }
            }
        }
    }

    /**
     * Builds the share text. The title is followed by the artist, album and year that are present,
     * inside parentheses, and a remote item's uri is appended. For example, title "Song", no
     * artist, album "A" and year "1999" give "Song (A, 1999)". A title-less item uses its uri or
     * an empty string, and the result is always wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null) {
            String currentTitle = item.title;
            if ((currentTitle != null) && (currentTitle.length() > 0)) {
                String currentArtist = item.artist;
                String currentAlbum = item.album;
                String currentYear = item.year;

                boolean hasArtist = ((currentArtist != null) && (currentArtist.length() > 0));
                boolean hasAlbum = ((currentAlbum != null) && (currentAlbum.length() > 0));
                boolean hasYear = ((currentYear != null) && (currentYear.length() > 0));

                // The parentheses appear only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    currentTitle += " (";

                    if (hasArtist) {
                        currentTitle += currentArtist;
                        if (hasAlbum) {
                            currentTitle += (", " + currentAlbum);
                        }
                        if (hasYear) {
                            currentTitle += (", " + currentYear);
                        }
                    } else if (hasAlbum) {
                        currentTitle += currentAlbum;
                        if (hasYear) {
                            currentTitle += (", " + currentYear);
                        }
                    } else if (hasYear) {
                        currentTitle += currentYear;
                    }

                    currentTitle += ")";
                }
                
                // For remote items the uri is added after a space, so a shared text says where the
                // stream lives.
                if (item.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    currentTitle = item.uri;
                } else {
                    currentTitle = "";
                }
            }

            listeningText = currentTitle;
        }

        return getString(R.string.listening_to, listeningText);
    }
    
    /**
     * Connects this screen to the playback service and reconciles the two playlists once the
     * binding is established.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is extracted from the binder. Everything below relies on it
            // being non-null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            
            updateSeekBar();
            
            // When the service is already paused, the blinker is stopped so the time stays steady.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts the activity's list without
                // auto-play, so binding alone never starts playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested sync starts from the first track once the service is available.
                if (pendingPlaylistSync) {
                    int currentIndex = 0;
                    playTrackAt(currentIndex);
                    pendingPlaylistSync = false;
                }
            }
            
            // Indicators are refreshed from preferences because the service may have been playing
            // with its own modes.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference, so later calls still reach
        // the old object until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its layout manager and scroll state.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio165381));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row that savePlaylistState stored, or row 0 when nothing
            // was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            // A pending sync starts track 0 only when the service is stopped, or when it is paused
            // on a different playlist. The flag is cleared either way.
            if (pendingPlaylistSync && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    int currentIndex = 0;
                    playTrackAt(currentIndex);
                }
                pendingPlaylistSync = false;
            }
        }
    }
    
    /**
     * A background pass that brings the audio cache's per-url entries in line with the playlist
     * and the service's playing track. It returns whether anything changed so that onPostExecute
     * redraws the list only when needed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio165381 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Two global switches. Cleanup decides whether finished downloads are checked on
                // disk, and prefetch decides whether queued entries start downloading.
                boolean forceCleanup = NetworkUtils.isCleanupEnabled();
                boolean allowPreload = NetworkUtils.isPrefetchEnabled();
                
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in as the
                    // playing item, so no row counts as the current track.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = (isSamePlaylist)? activity.audioService.getCurrentItem() :
                                                                       AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop also ends when the task is cancelled, so onStop's cancel stops the
                    // pass between items.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean isSameTrack = currentItem.isSameAs(serviceItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A finished entry keeps its done mark only when cleanup is on and
                                // the file exists at the cache's target path. With cleanup off,
                                // every done entry is reset to not done.
                                if (cacheItem.done) {
                                    boolean keepDone = false;
                                    if (forceCleanup) {
                                        keepDone = ((activity.audioCacheService != null) &&
                                                    (url != null) && (url.length() > 0) &&
                                                    (new File(activity.audioCacheService.getTargetPath(url)).exists()));
                                    }
                                    if (!keepDone) {
                                        activity.audioCacheService.setDone(url, false);
                                        modified = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries are downloaded in the background only when
                                // prefetch is allowed and the item is cacheable and not a live
                                // source.
                                if (allowPreload && (state == CacheState.QUEUED)) {
                                    if (currentItem.isCacheable() && !currentItem.source.isLive()) {
                                        activity.audioCacheService.download(currentItem.uri, false, false);
                                    }
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
                                            (!isSamePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING to match
                            // how the service plays it, or PAUSED. Other service states leave the
                            // mark untouched.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the done-mark cleanup runs, because no track can
                    // be identified as playing.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.done) {
                                    boolean keepDone = false;
                                    if (forceCleanup) {
                                        keepDone = ((activity.audioCacheService != null) &&
                                                    (url != null) && (url.length() > 0) &&
                                                    (new File(activity.audioCacheService.getTargetPath(url)).exists()));
                                    }
                                    if (!keepDone) {
                                        activity.audioCacheService.setDone(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // The result is boxed so it fits AsyncTask's Object result, and onPostExecute unboxes
            // it.
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the pass changed an entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataSetChanged = (Boolean)result;
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Stores the first completely visible row, using 0 when none is fully visible, together with
     * the playlist's playback state name and current index. It runs in onPause and before a
     * refresh, and commit writes synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Applies the mode to the activity playlist and to the service playlist, then updates the
     * indicator, persists the mode and optionally shows a toast. Shuffle mode reorders each list.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist newPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it is a different object from the activity
            // list. The same instance was already shuffled above, and shuffling it again would
            // reorder it twice.
            if ((shuffleMode == ShuffleMode.SHUFFLE) &&
                ((playlist != null)?
                 !newPlaylist.isSameInstance(playlist) :
                 true)) {
                newPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        // Shuffle and repeat share this preferences file, which is separate from the per-activity
        // preferences used for scroll position.
        final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        
        return hasPhoneService;
    }
    
    /**
     * Below Android M no runtime check exists, so writing system settings is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        Settings.System.canWrite(this));
    }
    
    /**
     * Records the pending sound type and track, then asks the user to open the system
     * write-settings screen. Confirming launches it with request code 50, which onActivityResult
     * picks up. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsFor(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            final int SET_WRITE_SETTINGS = 50;
                                            Intent setPermissions =
                                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            // The data uri names this application's package, so
                                            // the settings screen opens on this app's toggle.
                                            setPermissions.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                                            startActivityForResult(setPermissions, SET_WRITE_SETTINGS);
                                            break;

                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the button id. The
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                    .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Hands the track to SetRingtoneService for the given RingtoneManager type. External storage
     * must be mounted, live streams are refused and ringtones need a phone. Each refusal or
     * missing item shows a long toast instead.
     */
    private void setTrackAsSound(int index, int soundType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device. Only
                        // TYPE_RINGTONE requires phone service.
                        if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the sound
                            // type. The folder is needed to locate asset-based tracks.
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * For track context menus, the item id carries the playlist index and the group id carries the
     * action. This matches the menu.add calls in onCreateContextMenu. An id of -1 is passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the track and shows progress dialog 3. onPrepareDialog(3) then starts the
                // actual info fetch for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                    
                // Groups 1 to 3 need write-settings access on Android M and later. They either
                // proceed straight to the storage permission step or detour through the settings
                // screen, which resumes in onActivityResult with the same group and index.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsFor(1, index);
                        }
                    }
                    break;
                    
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsFor(2, index);
                        }
                    }
                    break;
                    
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsFor(3, index);
                        }
                    }
                    break;
                    
                // Sharing a row builds its text with buildListeningText. A missing playlist or
                // item shows a toast, and no chooser opens.
                case 4:
                    if (shareMenuEnabled) {
                        String listeningText = "";
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                    
                // Deletes the track's cached file directly when the cache service is bound.
                // Otherwise a DELETE intent is sent to the cache service with the track uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                    playTrackAt(index);
                    break;
                    
                case 15:
                    playTrackAt(index);
                    break;
                    
                // Pause applies only when the row is the current track of the playlist the service
                // is playing, and it is sent as a service intent rather than as a direct call.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                                (playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    
                    break;
                    
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                                (playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                    
                // Restart rewinds the current track to 0 and clears its cached progress. For any
                // other row, only the cached progress is cleared, and only while the cache service
                // is bound. Rows are redrawn only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;
                        boolean isCurrentTrack =
                                (playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                
                // Group 11 downloads with auto-play and group 12 downloads without. The third
                // download argument mirrors the AUTOPLAY extra used when the cache service is not
                // bound. Live or non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                    
                // Cancelling a download works only through a bound cache service. There is no
                // intent fallback here.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                    
                default:   
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It publishes an
     * expander-built playlist with the asset path and the current modes, passes the array ids and
     * file name, and asks the manager to save afterwards. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165381_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio165381/playlist_637665_643741_165381";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The playlist must be published to the manager before the intent is sent, because the
        // manager reads the static current playlist rather than receiving one in the intent.
        Audio165381_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165381_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165381_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165381_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165381_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165381_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshProgress();
    }
    
    /**
     * Moves the playlist to the index and, when the adapter has an item there and the service
     * exists, hands the service this playlist and sends a play intent carrying TRACK_INDEX.
     * Without a service, only the index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", index);
                startService(intent);
                
                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // now-playing text.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind. updateSeekBar then runs
                // when the connection arrives instead of now.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Publishes the working playlist to the manager and sends SAVE with the same file name that
     * loading and expanding use, so a later load finds this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio165381_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165381_playlist.json");
        Audio165381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The pause button shows only when playback is active and the service is playing this
     * playlist. In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Looks up the seek bar again on each call, because onStop clears the field. It enables the
     * bar only while the service plays this playlist, and then syncs maximum, position, labels and
     * buttons from the service.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The maximum is the service duration, so positions from the service and from
                    // user drags use the same scale.
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 from the service shows as 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs once a second to advance the bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this playlist. The label follows
                // the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Binds the service with a START intent unless a binding exists or is pending, then registers
     * the three receivers once each. Every receiver registered here is unregistered in onStop. The
     * seek bar is synced last.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding alone creates the service through BIND_AUTO_CREATE. No startService call is made
        // here.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds, unregisters every receiver, drops cached views and hides the spinner.
     * The flags are reset so onStart can bind again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio165381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
                
        // Both flags are cleared together so the next onStart sees no binding and no pending bind.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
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
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }
    
    /**
     * Updates the seek bar and time label once a second and reschedules itself only while the
     * service is playing. Pausing or stopping therefore ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * The current-time label is looked up lazily and written only when it exists.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * "Current" means the service's playlist matches this one under Playlist.matches, not that it
     * is the same object. Receivers, the seek bar and the buttons all gate on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * statusText is recorded even when the view is missing, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Maps RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeText;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeText = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return soundTypeText;
    }
    
    /**
     * A background of -1 leaves the control panel color unchanged. A content color of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgndColor, int contentColor)
    {
        if (bgndColor != -1) {
            toolbarColor = bgndColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }
    
    /**
     * The active tint comes from the given color or, for -1, from the toolbar theme. The inactive
     * tint is derived from it through the same theme, and when no theme resolves the inactive tint
     * equals the active one. Shuffle and repeat start with the inactive tint, and the update
     * methods switch them when a mode is on.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeTint = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeTint);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }
    
    /**
     * Pins or removes the share action, keeps the refresh action only when needRefreshAction is
     * set and applies any spinner requested before the menu existed. The three-argument superclass
     * call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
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
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Handles toolbar actions. Shuffle items return false so the superclass also receives them.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                String listeningText = "";
                
                // With a prepared service, the share text uses its now-playing text, skipping the
                // no_track placeholder, plus a remote item's uri. Otherwise it is built from the
                // playlist's current item. If both are empty, the accent color's name fills the
                // listening_to text.
                if ((audioService != null) && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                
                listeningText = (listeningTo.length() != 0)?
                                  listeningTo :
                                  getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sharingIntent);
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the rebuilt list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
                
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                
            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences, not the
     * playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadPlaylistMode();
                int itemId = ((shuffleMode == ShuffleMode.SEQUENTIAL)?
                                 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Shows an indeterminate progress view in place of the refresh icon. Before the menu exists,
     * it records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                                         R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Restores the refresh icon and drops any pending request, so a later menu build does not show
     * a stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistWithinAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165381.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio165381_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME", "Audio165381_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Reads the saved repeat mode, defaulting to OFF when the key is absent. A stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist and service fallbacks are
     * reached only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Applies the mode to the service and the playlist, updates the indicator and persists the
     * mode name, then shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);

        final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }        
    }
    
    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the single-track
     * icon and ALL_TRACKS the plain icon, both with the active tint. Unknown values fall through
     * to OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break; 

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Shuffle changes only the tint, so the icon set for sequential mode or by the layout remains.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. Unknown
     * stored names make valueOf throw.
     */
    private ShuffleMode loadPlaylistMode()
    {
        ShuffleMode shuffleMode = null;
        
        final String PREFS_NAME = "com.eldevio.masterkicauburungoffline.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * When returning to an expandable playlist, a stored EXPANDED status triggers a fresh
     * expansion, and a SAVED status reloads the file if it is no more than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio165381_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before being widened
                // to long.
                final long ONE_DAY = (1000 * 60 * 60 * 24);
                loadPlaylistWithinAge(ONE_DAY);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Saves the info dialog fields, the pending fetch item, the flags for the refresh action and
     * the title. The dialog's scroll offset is read from the live view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        savePlaylistState();
        
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Cancels any info fetch, stops the blinker and drops the service reference so later callbacks
     * see null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }
    
    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Play
     * sends the playlist's current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                // When the service plays this playlist, previous and next are delegated to it.
                // Otherwise only the activity playlist's index moves, with next using a manual
                // advance, and the rows are redrawn without starting playback.
                boolean isSamePlaylist = isPlayingCurrentPlaylist();
                if (isSamePlaylist) {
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
                
            } else if (id == R.id.next) {
                boolean isSamePlaylist = isPlayingCurrentPlaylist();
                if (isSamePlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                // back to OFF, each with its toast.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * On connection, asks the cache service to use this activity's own cache file. On
     * disconnection, clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.requestCache("Audio165381_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };
        
    /**
     * Each tick flips the current time label between visible and invisible, producing the blinking
     * time display.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run()
        {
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
     * Proceeds once storage write permission is held. Without it, the user is asked, first through
     * a rationale dialog when Android suggests one, with the sound type as the request code so
     * onRequestPermissionsResult can resume. With permission, types 1 to 3 map to the ringtone,
     * notification and alarm constants, and the pending values are cleared.
     */
    private void setAsSoundWithPermission(int soundType, int index)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // pendingRequestCode is read when the button is
                                                    // pressed, so it must still hold the sound type
                                                    // stored above.
                                                    ActivityCompat.requestPermissions(Audio165381.this,
                                                                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                        pendingRequestCode);
                                                    break;

                                                default:
                                                    pendingRequestCode = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
            } else {
                ActivityCompat.requestPermissions(this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1; 
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Request code 50 comes from the write-settings screen. If writing is now allowed and a track
     * is pending, the sound flow resumes. If not, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
        
    /**
     * Request codes 1 to 3 are the sound types used as permission codes. A grant resumes with the
     * stored track index, and a denial does nothing. The pending values are cleared after every
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Builds the controls and the list, restores saved state, then obtains the playlist.
     * Expandable playlists are requested from the manager. Other playlists are built directly from
     * the resource arrays and shown. If the manager is already busy, only the flags and the
     * spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio165381_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its layout file, which
            // onToolbarSwatchReady looks up to color the panel.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
               
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultIndex(this);
        }
        
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A saved pending fetch counts as showing track info, which affects the maximum
                // age chosen below.
                restoredShowingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");           
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingPlaylistSync = false;
        
        if (!Audio165381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio165381_track_types,
                                                R.array.Audio165381_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 when the info dialog was showing or pending, and
                // otherwise one day, that is 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || restoredShowingTrackInfo)?
                                      0 : (1000 * 60 * 60 * 24);
                loadPlaylistWithinAge(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, so the list appears without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio165381/playlist_637665_643741_165381";
                expander = expander.withResources(this,
                                                            R.array.Audio165381_track_files,
                                                            R.array.Audio165381_track_titles,
                                                            R.array.Audio165381_track_descriptions,
                                                            R.array.Audio165381_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                
                refreshList();
            }
        } else {
            // While the manager is still working, a fresh start computes the expandable flags. A
            // recreated activity keeps the flags restored above, and an expansion in progress
            // shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio165381_track_types,
                                                    R.array.Audio165381_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio165381_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * fetch. Both OK and cancel on dialog 2 clear showingTrackInfo. Cancelling dialog 3 stops the
     * fetch and removes the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
                
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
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
    
    /**
     * For dialog 2, fills each section from the track info fields and hides the heading, divider
     * and text of any empty section. For dialog 3, starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                   
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLive()) {
                    // Live streams fetch stream metadata when isNewBadHtml accepts the uri.
                    // Otherwise the info dialog opens at once with empty metadata.
                    if (isNewBadHtml(pendingTrackItem.uri)) {
                        final AudioItem audioItem = pendingTrackItem;
                        pendingTrackItem = audioItem;

                        MetadataFetchTask.FetchCallback metadataCallback = new MetadataFetchTask.FetchCallback() {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfoDialog(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);

                        trackInfoTask = task;
                        task.execute(new String[] {pendingTrackItem.uri});
                    } else {
                        showTrackInfoDialog(pendingTrackItem, StreamMetadata.empty());
                    }
                } else {
                    final AudioItem audioItem = pendingTrackItem;
                    pendingTrackItem = audioItem;
                    
                    // The callback clears the task and pending item, then posts to the handler to
                    // swap the progress dialog for the info dialog. A missing title or description
                    // falls back to the playlist item's own, and the stream section stays empty.
                    TrackInfoListener infoCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = (info != null && info.title != null)? info.title : audioItem.title;
                                        trackInfoAlbum = (info != null)? info.album : null;
                                        trackInfoArtist = (info != null)? info.artist : null;
                                        trackInfoYear = (info != null)? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = (info != null && info.description != null)? info.description : audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the asset manager, with the playlist folder as a
                    // prefix when one is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3". Other items are fetched by uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        trackInfoTask = task;
                        
                        try {
                            String assetUri = audioItem.uri;
                            String assetFolder = playlist.folder;
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String[] {pendingTrackItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on the next handler turn,
                // so a restored dialog 3 does not stay up.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Builds the info dialog for a live stream and shows it on the handler's thread after removing
     * the progress dialog. With metadata, the title gains the current song after a blank line and
     * the stream section lists status, listeners and bitrate. Year, album and artist are blanked,
     * so their sections are hidden.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata newMetadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The metadata is compared by reference with the object empty() returns, so
                    // only that object takes the plain-title path.
                    if ((newMetadata != null) && (newMetadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        if (newMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + newMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online field selects the online text. The listener and
                        // bitrate lines are joined with the system line separator.
                        trackInfoShoutcast =
                            ((newMetadata.online != 0)?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                            + newline
                            + getString(R.string.metadata_current_listeners,
                                            newMetadata.currentListeners,
                                            newMetadata.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, newMetadata.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, newMetadata.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, newMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
