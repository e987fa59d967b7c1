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
    // This opens the same dialog 2 as a successful lookup, but with only the item's title and
    // description filled in.
    owner.removeDialog(3);
    Audio165385.access$5000(owner);
    Audio165385.access$5200(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio165385.access$4800(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
