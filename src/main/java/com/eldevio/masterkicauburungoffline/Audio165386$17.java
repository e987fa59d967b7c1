/*
 * Handles a finished track-info lookup: it removes dialog 3, clears trackInfoTask and
 * pendingTrack, fills the trackInfo fields from the item and the lookup result, resets the scroll
 * position and shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165386$17 implements TrackInfoListener {
	final Audio165386 audio;
	final AudioItem item;
	
	Audio165386$17(final Audio165386 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo track ) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
