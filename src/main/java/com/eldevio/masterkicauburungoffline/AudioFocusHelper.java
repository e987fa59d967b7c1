package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives up the audio focus for the service, and tells it when the focus moves. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the focus is granted. */
    boolean requestFocus(int streamType) {
        // Asks for lasting focus (AUDIOFOCUS_GAIN). Later changes arrive at this helper's
        // onAudioFocusChange.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gains are positive and losses negative; a loss pauses the player until the user resumes it. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange > 0) {
            service.audioFocus = AudioService.AudioFocus.Focused;
        } else {
            service.audioFocus = AudioService.AudioFocus.NoFocus;
            // A transient or duckable loss pauses too. A later gain only sets Focused again and
            // resumes nothing.
            service.pause(false);
        }
    }
}
