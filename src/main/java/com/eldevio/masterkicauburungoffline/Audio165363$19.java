/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165363$19 implements Runnable
{
	final Audio165363 owner;

	
	Audio165363$19(Audio165363 parent)
	{
		owner = parent;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
