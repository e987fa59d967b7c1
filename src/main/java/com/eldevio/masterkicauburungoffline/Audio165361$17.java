/*
 * Callback that closes dialog 3, clears the lookup task and pending track, fills the outer
 * screen's title, description, artist, album and year (empty strings when no info came back), then
 * opens dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165361$17 implements TrackInfoListener {
	final Audio165361 outer;
	final AudioItem item;
	Audio165361$17(Audio165361 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
	}
}
