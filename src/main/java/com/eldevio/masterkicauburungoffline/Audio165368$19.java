/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. Dialog 2 is not
 * opened.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

// UNABLE TO GET TRACK INFO RUNNABLE
final class Audio165368$19 implements Runnable {
	final Audio165368 outer;
	
	Audio165368$19(Audio165368 audio) {
		outer = audio;
	}
	
    @Override
    final public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
