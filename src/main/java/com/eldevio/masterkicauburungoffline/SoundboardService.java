/*
 * A soundboard playback service built on AudioService. onStartCommand maps each incoming intent
 * action to a playback operation of the base class, and a PLAY for a sound already playing seeks
 * it back to the start. It supplies its own action strings and type constants, asks for audio
 * focus again when playback state is restored, and shows a "playing" notification once the player
 * is prepared. Its player event hooks are left empty.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void restorePlaybackState() {
        // Focus is requested only when it is not already held and a focus helper exists; if the
        // request is refused, audioFocus keeps its old value.
        if (this.audioFocus != AudioFocus.Focused && this.focusHelper != null && this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.audioFocus = AudioService.AudioFocus.Focused;
        }
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getServiceKind() {
        return 2;
    }

    /**
     * These empty hooks mean player reset, stop, error, source change, progress and finish cause
     * no extra work in this service.
     */
    @Override
    protected final void onPlayerReset() {
    }

    @Override
    protected final void onPlayerStopped() {
    }

    @Override
    protected final void onPlayerError() {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onProgressUpdate(String source, long currentPosition) {
    }

    @Override
    protected final void onPlaybackFinished() {
    }

    @Override
    public final String getPlayAction() {
        return "com.eldevio.masterkicauburungoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.eldevio.masterkicauburungoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.eldevio.masterkicauburungoffline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.eldevio.masterkicauburungoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.eldevio.masterkicauburungoffline.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.setPlaybackState(PlaybackState.Playing);
        // Builds text such as "<now playing> (<playing string>)" from the current item and a
        // string resource.
        this.setNotificationText(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.showNotification();
    }

    // A sound that is already playing starts over from the beginning.
    @Override
    final void restartIfPlaying(Intent intent) {
        // The seek is skipped when the controller lacks SEEK_TO, and the base class still handles
        // the intent afterwards.
        if (this.playbackState == PlaybackState.Playing && this.playerController != null && this.playerController.supports(MediaCommand.Command.SEEK_TO)) {
            this.playerController.seekTo(0);
        }
        super.restartIfPlaying(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unmatched action falls through and changes nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (this.getPlayAction().equals(action)) {
                this.restartIfPlaying(intent);
            } else if (this.getPauseAction().equals(action)) {
                this.pause(true);
            } else if (this.getSkipAction().equals(action)) {
                this.skip();
            } else if (this.getStopAction().equals(action)) {
                this.stop();
            } else if (this.getRewindAction().equals(action)) {
                this.rewind();
            } else if ("com.eldevio.masterkicauburungoffline.soundboard.action.URL".equals(action)) {
                this.playFromUrl(intent);
            } else if ("com.eldevio.masterkicauburungoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.eldevio.masterkicauburungoffline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents arrive.
        return Service.START_NOT_STICKY;
    }
}
