/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving all
 * track-info fields unchanged.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165380$19 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio165380$19(Audio165380 audio)
    {
        this.audio = audio;
    }

    final Audio165380 audio;
}
