/*
 * Fills the same track-info fields as the TrackInfoListener path, but with only the item's title
 * and description and no lookup data, then removes dialog 3 and shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165386$18 implements Runnable {
	final Audio165386 audio;
	final AudioItem item;
	
	Audio165386$18(final Audio165386 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The pending track is cleared before the fields are set, unlike the TrackInfoListener
		// path.
		audio.pendingTrack = null;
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
}
