/*
 * Runs the same dialog 3 to dialog 2 swap as the track info listener, but without any fetched
 * data.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165385$18
  implements Runnable
{
  final Audio165385 owner;
  final AudioItem item;
  
  Audio165385$18(Audio165385 audio, AudioItem audioItem)
  {
    owner = audio;item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrack = null;
    owner.trackInfoTitle = item.title;
    // Artist, album and year are blanked so values from an earlier track don't remain.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
