/*
 * Handles a track info result for one AudioItem: closes dialog 3, clears the owner's pending task
 * and track, takes artist, album and year from the result or empty strings when it is null, then
 * opens dialog 2 scrolled to the top.
 */
package com.eldevio.masterkicauburungoffline;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio165375 owner;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Audio165375 owner, AudioItem item) {
		super();
		this.owner = owner;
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
		}
		else {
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
