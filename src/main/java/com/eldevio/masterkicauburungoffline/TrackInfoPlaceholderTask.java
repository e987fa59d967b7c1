/*
 * Opens the owner's dialog 2 for an AudioItem with no fetched details: closes dialog 3, clears the
 * pending task and track, and fills only title and description, leaving artist, album, year and
 * shoutcast empty.
 */
package com.eldevio.masterkicauburungoffline;

final class TrackInfoPlaceholderTask implements Runnable {
	private final Audio165375 owner;
	private final AudioItem item;
	
	TrackInfoPlaceholderTask(Audio165375 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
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
