/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165373$19 implements Runnable {
	
	final Audio165373 owner;
	
	
	
	Audio165373$19(Audio165373 o) {
		
		owner = o;
	}
	
	
	
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
