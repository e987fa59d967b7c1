/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165376$19 implements Runnable {

    final Audio165376 audio;
    
    Audio165376$19(Audio165376 audio) {
        this.audio = audio;
    }
    
    @Override public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
