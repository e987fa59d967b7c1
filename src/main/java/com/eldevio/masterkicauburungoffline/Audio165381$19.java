/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165381$19
	implements Runnable {

	
	Audio165381$19(Audio165381 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio165381 outer;
}
