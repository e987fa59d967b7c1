package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio165377 owner;
    
    TrackInfoErrorRunnable(final Audio165377 owner) {
        this.owner = owner;
    }
    
    public final void run() {
        // Dialog 3 is closed first, so it does not stay on screen behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
