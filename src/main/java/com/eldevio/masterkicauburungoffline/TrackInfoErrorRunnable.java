/*
 * Closes the owner activity's dialog with id 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Activity owner;
	
	TrackInfoErrorRunnable(Activity owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
