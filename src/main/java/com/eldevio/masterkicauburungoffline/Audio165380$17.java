/*
 * Handles a finished track-info lookup for one item: copies the result into the activity's fields,
 * clears the running task and the pending item, then replaces dialog 3 with dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165380$17 implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}

	Audio165380$17(Audio165380 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio165380 audio;
	final AudioItem item;
}
