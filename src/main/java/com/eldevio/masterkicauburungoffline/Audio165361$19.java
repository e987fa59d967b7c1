/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165361$19 implements Runnable {
	final Audio165361 outer;
	Audio165361$19(Audio165361 audio) {
		this.outer = audio;
	}
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
