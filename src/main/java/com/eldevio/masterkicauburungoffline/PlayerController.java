package com.eldevio.masterkicauburungoffline;

import android.media.MediaPlayer;

/** The player of the service's current item, with the commands its source allows. */
class PlayerController {

    final MediaPlayer player;
    /**
     * Fixed when the controller is made for its source.
     */
    private final boolean seekable;

    /** A live stream has no fixed length, so it cannot seek. */
    PlayerController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(MediaCommand.Command command) {
        // SEEK_TO is the only command supported, and only for a seekable source.
        return command == MediaCommand.Command.SEEK_TO && seekable;
    }

    /** In milliseconds. */
    void seekTo(int position) {
        player.seekTo(position);
    }
}
