/*
 * Receives the track info result for one item and copies it, with the item's own title and
 * description, into the owner's fields before swapping dialog 3 for dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165385$17
  implements TrackInfoListener
{
  final Audio165385 owner;
  final AudioItem item;
  
  Audio165385$17(Audio165385 audio, AudioItem audioItem)
  {
    owner = audio;item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year left empty.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrack = null;
    owner.showDialog(2);
  }
}
