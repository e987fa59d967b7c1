/*
 * Receives the track info lookup result for one audio item: it removes dialog 3, clears the
 * owner's task and pending track, fills the owner's track info fields from the item and result,
 * and shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165373$17 implements TrackInfoListener {
	
	final Audio165373 owner;
	final AudioItem item;
	
	
	Audio165373$17(Audio165373 activity, AudioItem item) {
		
		owner = activity;
		this.item = item;
	}
	
	
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year empty.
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
