package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio165375 owner;
	
	TrackInfoErrorRunnable(Audio165375 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
