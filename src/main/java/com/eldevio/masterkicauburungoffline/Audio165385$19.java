/*
 * Closes dialog 3 and reports that track info could not be obtained.
 */
package com.eldevio.masterkicauburungoffline;

import android.widget.Toast;

final class Audio165385$19
  implements Runnable
{
  final Audio165385 owner;
  
  Audio165385$19(Audio165385 audio) {
    owner = audio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
