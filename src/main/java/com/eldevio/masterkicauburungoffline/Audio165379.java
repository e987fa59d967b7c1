/*
 * Shows a track list with playback controls and hands all playback to AudioService, which it binds
 * in onStart and releases in onStop; service updates come back through AudioServiceReceiver
 * broadcasts and a once-a-second seek bar poll. The playlist is either built in memory from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio165379_PlaylistManager.
 * The manager's broadcasts land in PlaylistManagerReceiver and pass through transferPlaybackState,
 * so the service's position survives the swap. Context menu actions set a track as ringtone,
 * notification or alarm sound through SetRingtoneService after storage and write-settings prompts;
 * they also share text, drive cache downloads, or open a track info dialog filled by background
 * tasks. Shuffle and repeat modes persist in the shared "AudioActivity" preferences, while list
 * position and playback state go to this activity's own preferences.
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

public class Audio165379 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemMenuListener {
    private static boolean initialized = true;
    /**
     * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Index handed to AccentColors.getName when building fallback share text; -1 means unresolved,
     * and onCreate replaces it with AccentColors.getDefaultIndex before any menu can use it.
     */
    int fallbackName = -1;
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and AudioServiceReceiver can compare it against the
     * no_track string.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index parked while a permission
     * prompt is open, because the answer arrives later in onActivityResult or
     * onRequestPermissionsResult; -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every control checks it for null,
     * since clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect;
     * serviceBindRequested keeps onStart and playTrack from issuing a second bindService while the
     * first connection callback is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field doubles as a registration flag: onStart registers only when it is null,
     * and onStop unregisters and nulls it, so no receiver is registered or unregistered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled by cacheServiceConnection; while it is null, the download and delete menu actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast behind it.
     */
    private Toast toast = null;
    /**
     * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or the TrackInfoListener
     * callback, and written to and read back from the instance state bundle so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is parcelled under
     * "GettingTrackInfo" so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's uri by isDifferentHtml to decide whether live stream metadata is
     * fetched; volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * Decides where the playlist comes from: true routes loading, expanding and saving through
     * Audio165379_PlaylistManager, false builds it in memory in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Tints for active and inactive indicators; applyToolbarTheme overwrites both at the end of
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Feature switches deciding which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuVisible does the same for the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * When true, the next service connection or refreshTrackList call starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRestore;
    private boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on the thread that builds the activity, so its posts run on the UI thread; used to
     * move dialog work out of background task callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The refresh action item exists only after onCreateOptionsMenu; refreshSpinning records a
     * spinner request made before then so the menu callback can replay it, and needsRefreshAction
     * decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; saved so a recreated activity reloads
     * the playlist at once and reopens the dialog.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist; after adoption in onServiceConnected it can be the very instance
     * the service holds, which setShuffleMode and transferPlaybackState detect with
     * isSameInstance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheHolder;
    /**
     * View references looked up lazily by the setters below; onStop nulls seekBar and
     * trackTitleView so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binding callbacks for AudioService: on connect the activity refreshes its controls and
     * reconciles its playlist with the one the service already holds; on disconnect it only drops
     * the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws; audioService is assigned
            // before updatePlaybackUi runs because that method reads it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused when the activity attaches, the current time starts
            // blinking just as a Paused broadcast would make it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Adopt the service's playlist when it matches ours; otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // A matching service playlist replaces ours and is pushed into the adapter, so
                    // both sides share one instance and see each other's index and shuffle
                    // changes. An empty or missing service playlist receives ours instead, and a
                    // non-matching one is left untouched.
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // As at every hand-over in this class, the service's retry counter is
                        // reset and auto play turned off.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumed only once playlists exist on both sides; clearing the flag stops a
                // later reconnect from restarting track 0.
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }
            // Icons follow the stored preferences, not the fields of the adopted playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: on connect the service is asked to read its records
     * from "Audio165379_cache.dat"; on disconnect the bound flag and cacheHolder are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio165379_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Builds the share text for an item: title, then the non-empty artist, album and year in
     * parentheses joined by ", ", then the uri for remote items, all wrapped in the listening_to
     * format string. Example: title "Song", artist "Band", no album, year "1999" on a local item
     * gives "Song (Band, 1999)". An item with no title falls back to its uri, and a null item to
     * "".
     */
    private String buildNowPlayingLabel(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if (title != null && title.length() > 0) {
                text = audioItem.title;
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = (artist != null) && artist.length() > 0;
                hasAlbum = (album != null) && album.length() > 0;
                hasYear = (year != null) && year.length() > 0;
                // The parentheses are added only when at least one of the three extras is
                // non-empty, so a bare title never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // Remote items also get their uri appended after a space, e.g. "Song (Band)"
                // followed by a space and the uri.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Even an empty label goes through the format string, so the result always carries the
        // listening_to wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Each run flips currentTimeView between visible and invisible; blinkVisible starts false, so
     * the first run hides the time. It is started while paused, and stopBlinking ends it and
     * forces the time visible.
     */
    private BlinkRunner blinkHandler = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service once a second for the playback position; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Entry point for setting a track as ringtone (1), notification (2) or alarm (3) once
     * write-settings access exists. Without storage permission it prompts, and the sound type
     * itself serves as the permission request code so onRequestPermissionsResult can tell which
     * type to apply. With permission it starts SetRingtoneService at once. The pending fields are
     * stored first because the prompt's answers arrive in later callbacks.
     */
    private void requestAndSetSound(final int soundType, final int trackIndex){
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int i) {
                                switch(i){
                                    case Dialog.BUTTON_POSITIVE: {
                                        // Request code 1, 2 or 3 is decoded by
                                        // onRequestPermissionsResult, which reads the track from
                                        // pendingTrackIndex.
                                        int requestCode = pendingSoundType;
                                        ActivityCompat.requestPermissions(Audio165379.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining, or any button other than positive, drops the
                                        // pending request.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                // The result of the permission request is handled by a callback,
                // onRequestPermissionsResult
            }
        } else {
            // Permission already held: the type number maps to the matching RingtoneManager
            // constant, other values do nothing, and the pending fields are cleared either way.
            switch (soundType) {
                case 1:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio165379_PlaylistManager to read the saved playlist from
     * "Audio165379_playlist.json", passing the maximum acceptable age in milliseconds. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the playlist afresh in the latter case.
     */
    private void startPlaylistLoad(final long maxAgeMillis){
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.LOAD", null,
                this, Audio165379_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165379_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The adapter's selection callback; negative indices are ignored, so only real rows start
     * playback.
     */
    @Override
    public final void onTrackSelected(final int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Fills the track info fields and opens dialog 2. The task references are dropped at once,
     * while the dialog work is posted through handler so it runs on the UI thread whichever thread
     * calls this. Example: an item titled "Radio" whose stream reports the song "Tune" gets the
     * title "Radio", two line separators, then "Tune". The stats block holds status, listeners,
     * peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata){
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by reference, so only that exact object,
                    // or null, takes the plain branch with no stats.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String statusString = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listenerString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = statusString + separator + listenerString + separator + peakString + separator + maxString + separator + bitrateString;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty here, which makes onPrepareDialog hide
                    // those sections for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) Audio165379.this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE tints the indicator with activeColor; SEQUENTIAL and any other value reset
            // the shuffle icon and tint it inactive. Nothing happens when the layout has no
            // indicator.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it and optionally toasts. Each playlist
     * object is shuffled once: ours first, then the service's only when it is a different
     * instance, so a shared instance is not reshuffled twice. The mode is committed under
     * "PLAYLIST_MODE" by enum name, which getShuffleMode reads back. A null or empty text, as the
     * options menu passes, shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle the audio service's copy of the playlist if that playlist
                // differs from our in-memory copy (which was just shuffled if needed)
                if (playlist == null || !audioPlaylist.isSameInstance(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode); // update the indicator
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Updates the repeat button
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) Audio165379.this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
            // activeColor, while OFF and unknown values get the plain icon with inactiveColor.
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on our playlist, then commits it under "REPEAT_MODE"
     * by enum name for getRepeatMode; a null or empty text shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode); // update the indicator
        SharedPreferences prefs = getSharedPreferences("com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }

    }

    /**
     * Both buttons route to okListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch reaches
     * cancelListener instead, so every way out either acts on or clears the pending request.
     */
    private void showPermissionDialog(String message,
        final DialogInterface.OnClickListener okListener,
        final DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the Play and Pause buttons (shows one and hides the other)
     * @param playing whether playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playback is active and the service is playing this activity's
        // playlist; otherwise play is shown. Example: the service playing a different playlist
        // shows play even though audio is running. Both buttons are found lazily, and exactly one
        // of them ends up visible.
        boolean activeAndCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) Audio165379.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeAndCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio165379.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeAndCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cache service has a file on disk for the given URI
     */
    private boolean isCachedFileOnDisk(String uri) {
        // False when the cache service is not connected or the uri is null or empty; otherwise it
        // checks the path the service reports for that uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    /**
     * Returns true if the specified HTML is not the same as the last HTML fetched
     */
    private boolean isDifferentHtml(final String html) {
        // A null argument counts as not different, and a uri equal to lastBad7Html also returns
        // false, which makes onPrepareDialog show live stream info without fetching metadata.
        return html != null && !html.equals(lastBad7Html);
    }

    private boolean canWriteSystemSettings(){
        // Below API 23 (M) there is no special grant, so writing settings is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Requires WRITE_SETTINGS permission for Android >= 6.0, which is a special permission that
    // must be granted by the user via a settings activity.
    private void requestWriteSettingsPermission(int soundType, int trackIndex){
        // Parks the request for onActivityResult, which resumes it only if access was granted.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        // Show a confirmation dialog, then start a settings activity to prompt the user to
        // grant the WRITE_SETTINGS permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Opens the system screen for this package; request code 50 is the
                                // one onActivityResult looks for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.eldevio.masterkicauburungoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Transfers the playback state of the service's playlist to a freshly loaded playlist and
     * hands the new playlist to the service.
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        // Copies the service's playback position and state into a freshly loaded playlist and
        // gives that playlist to the service. When the service holds our current instance, the
        // index check is skipped and only the state is copied. Otherwise, a service playlist that
        // does not match newPlaylist ends the method without any hand-over, so unrelated playback
        // is left alone. A service with no playlist receives newPlaylist directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isSameInstance(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only if it points at the item the service is playing;
                    // otherwise that item is searched for in newPlaylist, first as an item, then
                    // by uri. Example: the service's list says 4 but its current item sits at 2 in
                    // newPlaylist, so the index becomes 2. If the item is not found, the index is
                    // -1, which isValidIndex rejects, and newPlaylist keeps its own index.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            // The new playlist always reaches the service once the service and both playlists
            // exist, and its retry count restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing; the lazily created toast only has its text replaced, so
     * messages never stack.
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
     * Sets the control tints. An accentColor of -1 takes the active colour from the toolbar theme
     * attribute, and any other value is used as is. The inactive colour starts equal to the active
     * one and is derived from it through the theme when the attribute resolves. Transport buttons,
     * title and time texts take the active colour; shuffle and repeat start inactive until
     * updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyToolbarTheme(int accentColor) {
        int theme;
        if (accentColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView playImage = (ImageView) Audio165379.this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) Audio165379.this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) Audio165379.this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) Audio165379.this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) Audio165379.this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) Audio165379.this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) Audio165379.this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) Audio165379.this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) Audio165379.this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones, that the device has telephony. It toasts
     * a specific message at the first failing step. Only when all checks pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     * getSoundTypeName, used in two of the messages, accepts only the three types this class
     * passes.
     */
    private void startSetSoundService(final int trackIndex, final int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio165379.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // A device whose TelephonyManager reports PHONE_TYPE_NONE gets a toast
                        // instead of a ringtone; notification and alarm sounds still go through
                        // there.
                        if (!isCellularDevice() && soundType ==  RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio165379.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio165379.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(Audio165379.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(Audio165379.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio165379.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. Our cursor moves first, then the row's item is read from
     * the adapter; nothing happens without an item or a connected service. The play action goes
     * through startService, so the service keeps running after unbinding, and TRACK_INDEX tells it
     * which row to play. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null
                ? (AudioItem) audioListAdapter.getItem(trackIndex)
                : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi fetch the now playing text
                // again, because it sets the title only while this reference is null.
                trackTitleView = null;
                // If the binding was lost, the same intent is used to bind again, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio165379.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType){
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Notifies the playlist expander service to expand the playlist
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio165379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio165379/playlist_637665_643741_165379";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio165379_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio165379_track_files);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio165379_track_titles);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio165379_track_descriptions);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio165379_track_types);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165379_playlist.json");
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio165379.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call, and later calls only
     * swap its playlist. The scroll position saved as "listIndex" by savePlaybackState is
     * restored, with 0 when none is stored. A pending restore plays track 0 when the service is
     * active, or when it is paused on a playlist with different content. Either way the flag is
     * cleared once the service and playlist exist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio165379));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRestore && playlist != null && audioService != null) {
                boolean sameContent = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameContent)) {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF; a stored string that names no
     * constant makes valueOf throw IllegalArgumentException. The playlist and service fallbacks
     * below are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for shuffle, with SEQUENTIAL as the default stored under
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.eldevio.masterkicauburungoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores the playback state name and the current index. Runs on pause and before a manual
     * refresh, and does nothing until onCreate has created layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * The gate for most controls and for AudioServiceReceiver: true only when the service is
     * connected and holds a playlist matching ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as cellular, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress spinner next to the action bar icon
     */
    private void showRefreshSpinner() {
        // Without a menu item yet, the request is remembered in refreshSpinning and replayed by
        // onCreateOptionsMenu; with one, the item shows the progress layout and the flag is
        // cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Hides the progress spinner
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Stops the blinking of the current time and leaves it visible
     */
    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up by setCurrentTimeText; forcing
        // VISIBLE keeps the time from staying hidden mid-blink.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time (used while paused)
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void resetSeekBar() {
        // Looked up again when onStop has cleared the reference.
        if (seekBar == null) {
            seekBar = (SeekBar) Audio165379.this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Brings the controls in line with the service, looking up seekBar again each time because
     * onStop clears it. Seeking is enabled only for our own playlist. For a prepared track, the
     * max becomes the duration, progress and both time labels are set, the title is fetched if
     * none is cached, and polling starts while playing. Without the service, or with another
     * playlist, the bar is only disabled and the buttons are left as they are.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) Audio165379.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position or duration is known, shown as "0:00".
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
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                                // Only user drags seek, and only while the service still plays our
                                // playlist; the time label follows the thumb either way.
                                if (byUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar arg0) { }

                            @Override
                            public final void onStopTrackingTouch(SeekBar arg0) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager receives our playlist object statically before the SAVE intent starts, so the
     * save writes this instance to "Audio165379_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.action.SAVE", null,
                this, Audio165379_PlaylistManager.class);
        intent.putExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.FILENAME",
                "Audio165379_playlist.json");
        Audio165379_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each entry's item id carries the track index, and its group id selects the action that
     * onContextItemSelected performs: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid index yields no entries, and a missing item gives a generic
     * header and no info entry. The ringtone entry also needs a telephony device.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
        // With access now granted, the parked request restarts through requestAndSetSound, which
        // checks storage permission next; without access, the request is dropped. Every code also
        // reaches the superclass.
        switch (requestCode) {
            case 50: {
                if (canWriteSystemSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestAndSetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands our playlist to the service and starts its current index, or 0 when
                // there is no playlist, with player type 0.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service is playing our playlist, it moves the track; otherwise only our
                // cursor steps back and the list redraws, without starting playback.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio165379.this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                            }
                    }
                    break;
                }
                case R.id.next: {
                    // Next mirrors prev, advancing our own cursor with the MANUAL reason when the
                    // service is not playing our playlist.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio165379.this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two modes; any mode other than SEQUENTIAL counts as on
                    // and turns shuffle off.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches by group id, using the item id as the track index. An id of -1 and unknown groups
     * go to the superclass, and every group handled here returns true even when it did nothing.
     * Groups 11 to 19 act on the cache and the service: download with or without auto play,
     * cancel, play, pause, stop, rewind and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int menuId = item.getItemId();
        if (menuId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Each sound type first goes through the write-settings prompt when that
                    // access is missing, and otherwise goes straight to requestAndSetSound.
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(1, menuId);
                        } else {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(2, menuId);
                        } else {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(3, menuId);
                        } else {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                // The share text is the item's label; an empty label falls back to
                                // listening_to with the name AccentColors gives for fallbackName.
                                String text = buildNowPlayingLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, fallbackName));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio165379.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(Audio165379.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Dialog 3 does the fetching: onPrepareDialog reads
                            // pendingTrackInfoItem and starts the task that later replaces this
                            // dialog with dialog 2.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3); // dismissed when done or cancelled
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound it is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
                        // true starts it. Group 12 differs only in passing false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the row through playTrack.
                    playTrack(menuId);
                    break;
                }
                case 15: {
                    playTrack(menuId);
                    break;
                }
                case 16: {
                    // Pause, and stop in group 17, act only when the service plays our playlist
                    // and this row is its current track, so a row menu cannot pause a different
                    // track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Rewind: the current track seeks to 0 and its cached progress is reset; any
                    // other row only has its cached progress reset, which needs the cache service.
                    // The list redraws only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean matched;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                            matched = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            matched = true;
                        } else {
                            matched = false;
                        }
                        if (matched) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.eldevio.masterkicauburungoffline.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.eldevio.masterkicauburungoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub must be inflated before the buttons are wired, and
        // recyclerView and layoutManager must exist before refreshTrackList or playTrack use them.
        // Saved state is restored next, and only then is the playlist source chosen, because that
        // choice reads showingTrackInfo.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio165379_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden so the layout reserves no space for it.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) Audio165379.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio165379.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) Audio165379.this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) Audio165379.this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) Audio165379.this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) Audio165379.this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackName == -1) {
            fallbackName = AccentColors.getDefaultIndex(this);
        }

        boolean startingTrackInfo = false;
        // Mirrors the keys written by onSaveInstanceState; a pending info fetch or an open info
        // dialog marks track info as being restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startingTrackInfo = true;
            } else {
                startingTrackInfo = showingTrackInfo;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRestore = false;
        // Skipped while the manager is already loading or expanding, e.g. after a rotation
        // mid-load, so no second request is sent. In that case a fresh start only recomputes
        // whether the playlist is expandable, and the spinner is shown if expansion is running.
        if (!Audio165379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio165379_track_types, R.array.Audio165379_track_files);
            if (playlistExpandable) {
                // Load the saved expanded playlist; reload at once when track info is being restored
                needsRefreshAction = true;
                // The maximum age is 0 when track info is being restored, otherwise 60 * 60 * 24 *
                // 1000 = 86,400,000 ms, one day.
                startPlaylistLoad((showingTrackInfo || startingTrackInfo)
                        ? 0
                        : 60 * 60 * 24 * 1000
                );
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio165379/playlist_637665_643741_165379";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio165379_track_files,
                        R.array.Audio165379_track_titles,
                        R.array.Audio165379_track_descriptions,
                        R.array.Audio165379_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio165379_track_types, R.array.Audio165379_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio165379_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take its colours from the theme until onToolbarSwatchReady
        // supplies an accent.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 is the track info view; its OK and cancel both
     * clear showingTrackInfo, so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog; cancelling it stops the running fetch and removes the dialog, so the next
     * showDialog(3) builds it afresh. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int id) {
                         showingTrackInfo = false;
                     }
                 })
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(final DialogInterface dialog) {
                         showingTrackInfo = false;
                     }
                 })
                 .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Removal happens only when a task exists; the task reference and
                                // the pending item are cleared so onSaveInstanceState does not
                                // parcel the item for a restart.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, share is always shown as an action with its icon; otherwise it is removed. The
     * refresh item is kept only when needsRefreshAction is set, and a spinner requested earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch is cancelled and the service reference dropped; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Items handled here return true; the shuffle items, and repeat items without a playlist,
     * return false so the superclass also sees them. Refresh stores the list position before
     * expansion replaces the playlist. Share prefers the service's now playing text, appending the
     * uri of a remote item. It falls back to our current item's label, then to the name from
     * AccentColors.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean match;
        switch (item.getItemId()) {
            case R.id.refresh: {
                match = true;
                savePlaybackState();
                expandPlaylist();
                break;
            }
            case R.id.share: {
                match = true;
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // E.g. a now playing text of "Song" gives listening_to with "Song"; text equal
                    // to no_track is skipped, so it is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingLabel(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, fallbackName));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                match = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                match = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                match = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    match = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                match = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    match = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                match = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    match = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio165379.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                    .show();
                match = true;
                break;
            }
            case R.id.stop: {
                match = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                match = false;
                break;
            }
        }
        return match
                ? true
                : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved on every pause so refreshTrackList can scroll back later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Artist, album, year, stream stats and
     * description each show their heading, divider and text when non-empty, and hide all three
     * otherwise. Dialog 3 starts the fetch for pendingTrackInfoItem: metadata for live streams,
     * otherwise tags from an asset file descriptor or a remote uri. Each path ends in
     * showTrackInfo or the listener, which swap dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the view has been
                            // laid out; the offset is restored only when a description is shown.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Live streams fetch metadata only when isDifferentHtml reports the uri as
                    // different; otherwise the info opens at once with empty metadata and no
                    // stats.
                    if (isDifferentHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.FetchCallback callback = new MetadataFetchTask.FetchCallback() {
                            @Override
                            public final void onResult(final StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener taskCallback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(
                                final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // The tag title wins when non-empty; a null info leaves artist, album
                            // and year null, which hides those sections.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoYear = info != null ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.folder;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty, e.g. folder "music" and uri "track.mp3" give
                            // "music/track.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info is shown without tags,
                            // posted through handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, e.g. dialog 3 restored without one, the dialog is removed
                // on a later pass of the UI thread instead of during preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkableItem = submenu.findItem(checkMenuId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkMenuId;
                switch (repeatMode) {
                    case OFF: {
                        checkMenuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkMenuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkableItem = submenu.findItem(checkMenuId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types used by requestAndSetSound. An empty
            // grantResults array means the prompt was cancelled, and nothing is set. The pending
            // fields are cleared for every code, including those passed to the superclass.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist returning to the foreground, the manager's stored status
        // decides: an expanded playlist is expanded again, and a saved one is reloaded if under a
        // day old; other statuses trigger nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio165379_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the keys read back in onCreate; the scroll offset is written only while the info
        // dialog is open, otherwise onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.eldevio.masterkicauburungoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Controls reflect the service if it is still bound; otherwise onServiceConnected does
        // this later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on each stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio165379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        // Unbind from the audio service and unregister the broadcast receivers
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false; // prevent unbind from being called twice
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
        // Views are forgotten so the next start looks them up again, and the spinner is taken off
        // the menu item.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch, so the controls bar keeps its background, but the accent is still
        // applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout llView = (LinearLayout) findViewById(R.id.music_controls);
            if (llView != null) {
                llView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Its onReceive is empty, so it acts on no broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and reports
     * whether any record changed. The activity field must be set before execute, because
     * doInBackground reads the playlist and both services through it. A true result makes
     * onPostExecute redraw the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio165379 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Worked case: with cleanup enabled and the file present, an entry keeps its done
                // flag; with cleanup disabled, or the file gone, the flag is cleared. With
                // prefetch enabled, QUEUED downloads are restarted.
                boolean verify = NetworkUtils.isCleanupEnabled();
                boolean resumeDownloads = NetworkUtils.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the current item; isCurrent being false skips the final status
                    // block and sends PLAYING or STREAMING entries to STOPPED.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Reset the "done" flag unless verification confirms the cached file is on disk
                                if (cacheItem.done && !(verify && activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setDone(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it as set above.
                            if (isCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the done flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Reset the "done" flag unless verification confirms the cached file is on disk
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).done
                                    && !(verify && activity.isCachedFileOnDisk(uri))) {
                                activity.audioCacheService.setDone(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean b = (Boolean) result;
            boolean changed = b.booleanValue();
            // A cancelled run never touches the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlists the manager has loaded or expanded. For each, the stored modes are
     * applied, the service's position is carried over, and the list, icons and service are
     * updated. A loaded playlist is also saved again, and the UI and blinking are refreshed. A
     * playlist not found on disk is expanded afresh, and an expansion error only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only when the service's playlist is absent or matches ours
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over statically; null means there is nothing to
                // apply.
                Playlist pl = Audio165379_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio165379_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.Audio165379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.eldevio.masterkicauburungoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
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

    /**
     * Both results from SetRingtoneService are received, but neither branch takes any action.
     */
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
     * Class definition for a BroadcastReceiver that receives updates from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context the receiver's context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only updates for the playlist shown here are handled.
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the state name, which valueOf parses, so a missing or unknown
            // name throws. Preparing shows pause and zeroes the time, Stopped resets the bar and
            // clears the title unless it shows no_track, Playing refreshes everything, and Paused
            // shows play and starts blinking. The list then redraws so the row states follow.
            if ("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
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
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.eldevio.masterkicauburungoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Clear the text while stopped unless it already shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // Missing or empty text shows no_track.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.eldevio.masterkicauburungoffline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
