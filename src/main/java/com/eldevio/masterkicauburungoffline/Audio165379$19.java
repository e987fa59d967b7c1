/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165379$19 implements Runnable {
    final Audio165379 audio;

    Audio165379$19(Audio165379 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
