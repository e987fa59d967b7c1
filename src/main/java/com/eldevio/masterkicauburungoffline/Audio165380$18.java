/*
 * Shows track info for one item without lookup data: title and description come from the item,
 * every other field is blanked, and dialog 3 gives way to dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165380$18 implements Runnable {
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio165380$18(Audio165380 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final AudioItem item;
  final Audio165380 audio;
}
