/*
 * Fills the owner's track fields from a track info result and the stored item, then replaces
 * dialog 3 with dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio165377 owner;
	
	private final AudioItem item;
	
	TrackInfoCallback(final Audio165377 owner, final AudioItem it) {
		this.owner = owner;
		this.item = it;
	}

	
	public final void onTrackInfo(final TrackInfo nfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		// On a null result, artist, album and year become empty strings, while title and
		// description still come from the item.
		if (nfo != null) {
			owner.trackArtist = nfo.artist;
			owner.trackAlbum = nfo.album;
			owner.trackYear = nfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		
	}
}
