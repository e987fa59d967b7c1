package com.eldevio.masterkicauburungoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of one playlist with the platform MediaPlayer. The screens bind it to call it
 * directly, start it with its actions, and follow it through the broadcasts it sends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra; the receivers parse it back with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Changes only when a focus request or abandon succeeds, so a failed abandon keeps Focused.
     */
    public enum AudioFocus { NoFocus, Focused }

    /**
     * Actions and extras are these prefixes plus a suffix, as in ACTION + "PLAY"; senders and
     * receivers must build the same full strings.
     */
    private static final String ACTION = "com.eldevio.masterkicauburungoffline.audio.action.";
    private static final String EXTRA = "com.eldevio.masterkicauburungoffline.extra.";

    /**
     * Player errors on the current source that were met by trying it again. The screens set it to
     * 0 each time they hand over a playlist.
     */
    int retryCount;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current item; null while nothing is loaded. */
    PlayerController playerController;

    /**
     * Created with the service on the main thread, so the position ticks run there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /** The playlist the current item was taken from. */
    private Playlist itemPlaylist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private String notificationText;

    // Broadcasts the position every second while the state is Playing.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            sendPosition(getPosition());
            // The tick reposts itself. Only the removeCallbacks in setPlaybackState or onDestroy
            // ends the loop, so every state change must go through setPlaybackState.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing or unknown actions do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartIfPlaying(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                // Without a playlist there is no track to step back to.
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The playlist lives only in memory, so a killed service is not recreated; a screen must
        // hand it a playlist again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player, the position ticks and audio focus all end with the service.
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        giveUpAudioFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** The PLAYER_TYPE sent with each state: 0 for this service. */
    int getServiceType() {
        return 0;
    }

    /** The id of this service's notification, so that two players do not share one. */
    int getServiceKind() {
        return 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A service set to play by itself starts the selected track of the playlist it is handed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item last loaded, kept after a stop; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Busy with a track: preparing or playing it. */
    public boolean isActive() {
        return playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** A source is loaded and ready: duration and position can be read. */
    public boolean isPrepared() {
        return playerController != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? playerController.player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? playerController.player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared() && playerController.supports(MediaCommand.Command.SEEK_TO)) {
            playerController.seekTo(position);
            sendPosition(position);
        }
    }

    public String getNowPlayingText() {
        // load sets currentItem before playerController, so a title is read only once an item has
        // been loaded.
        return (playerController != null) ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The play action: starts the requested track, or resumes it when it is the one paused. */
    void restartIfPlaying(Intent intent) {
        if (playlist != null) {
            // Without a TRACK_INDEX extra, the playlist's selected track is used.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            if (!playlist.isValidIndex(index)) {
                // Nothing selected: the first track.
                index = 0;
            }
            // Resume only when the same item of the same playlist id is still loaded. Any other
            // item is loaded afresh, even while another track plays.
            boolean loaded = playerController != null && playlist.matches(itemPlaylist)
                    && AudioItem.areSame(currentItem, playlist.getItem(index));
            if (!loaded) {
                playTrack(index);
            } else if (playbackState == PlaybackState.Paused) {
                startPlaying();
            }
        }
    }

    /** A pause the user asks for also gives up audio focus; one on losing focus has none to give. */
    void pause(boolean userRequest) {
        if (playbackState == PlaybackState.Playing) {
            playerController.player.pause();
            setPlaybackState(PlaybackState.Paused);
            // Removes the notification, so the service is no longer in the foreground while
            // paused.
            stopForeground(true);
            if (userRequest) {
                giveUpAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            restartIfPlaying(intent);
        }
    }

    /** The next track; after the last, the first. */
    void skip() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        seekTo(0);
    }

    void stop() {
        // The player is released before Stopped is broadcast, so receivers find isPrepared false.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        giveUpAudioFocus();
        stopSelf();
    }

    /** Plays the address in the intent's data, as a playlist of its own. */
    void playFromUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            // The url serves as id, name, file and title, and the FILE type loads it through
            // setDataSource(String).
            setPlaylist(new Playlist.PlaylistExpander(url, url).expand(new String[]{url}, new String[]{url},
                    new String[]{null}, new String[]{PlayerType.FILE.name()}).build());
            // A new playlist has no selected track, so setPlaylist starts nothing even with
            // autoPlay on; track 0 is started here.
            playTrack(0);
        }
    }

    /** Takes audio focus before the player starts or resumes. */
    void restorePlaybackState() {
        // A failed request leaves NoFocus, and the player starts anyway.
        if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /**
     * Keeps the state, tells the receivers, and runs the player exactly while the state is
     * Playing.
     */
    void setPlaybackState(PlaybackState state) {
        // Every change stops the ticks, and only Playing restarts them, so no position is sent
        // while preparing, paused or stopped.
        handler.removeCallbacks(progressUpdater);
        if (state == PlaybackState.Playing) {
            restorePlaybackState();
            // playerController must be set here; Playing is entered only from onPrepared or from a
            // paused player that is still loaded.
            playerController.player.start();
            // The first tick runs after this method returns, when the state already reads Playing,
            // so getPosition gives a real position and not -1.
            handler.post(progressUpdater);
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getServiceType()).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        // The stop hook runs after receivers have been told.
        if (state == PlaybackState.Stopped) {
            onPlayerStopped();
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The ongoing notification that keeps the service in the foreground while it plays. */
    void showNotification() {
        Notification.Builder builder;
        // Channels exist from API 26 on. Creating one again with the same id keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText).setOngoing(true);
        startForeground(getServiceKind(), builder.build());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        startPlaying();
    }

    private void startPlaying() {
        setPlaybackState(PlaybackState.Playing);
        // Built after the state is Playing, while the player and currentItem are set.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /** The next track as the repeat mode says: the same one, the next with wrapping, or up to the last in play order. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackFinished();
        Playlist.RepeatMode mode = getRepeatMode();
        if (playlist == null) {
            stop();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(playlist.getCurrentIndex());
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS || !playlist.isLastInPlayOrder()) {
            skip();
        } else {
            stop();
        }
    }

    /** A source that fails while it plays, such as a dropped stream, is tried once more. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Each track gets one reload. playTrack resets the count, and a retry through load does
        // not.
        if (retryCount < 1) {
            retryCount++;
            load(currentItem);
        } else {
            fail();
        }
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    protected void onPlayerReset() {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerError() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onProgressUpdate(String source, long currentPosition) {
    }

    protected void onPlaybackFinished() {
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item != null) {
            // The index and itemPlaylist are set before load, which reads itemPlaylist.folder for
            // assets.
            playlist.setCurrentIndex(index);
            itemPlaylist = playlist;
            retryCount = 0;
            load(item);
        }
    }

    /** Opens an asset under its playlist's folder, any other item from its uri, and prepares it. */
    private void load(AudioItem item) {
        // Only one MediaPlayer exists at a time; the previous one is released first.
        releasePlayer();
        currentItem = item;
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Every source except a live stream may seek.
        playerController = new PlayerController(player, !item.source.isLive());
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // For example, folder "f" and uri "a.mp3" open the asset "f/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(itemPlaylist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor's range, so it can be closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            // Preparing is broadcast before prepareAsync, so onPrepared's Playing always follows
            // it.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed open or setDataSource is not retried.
            fail();
        }
    }

    private void fail() {
        // Built before releasePlayer, while getNowPlayingText still gives the title rather than
        // no_track.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlayerError();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (playerController != null) {
            playerController.player.release();
            playerController = null;
            onPlayerReset();
        }
    }

    private void sendPosition(int position) {
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        onProgressUpdate(currentItem.uri, position);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent("com.eldevio.masterkicauburungoffline.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
