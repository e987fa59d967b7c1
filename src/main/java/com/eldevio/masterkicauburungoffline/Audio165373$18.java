package com.eldevio.masterkicauburungoffline;

/**
 * Fallback that opens the info dialog with only the item's own title and description.
 */
final class Audio165373$18 implements Runnable {
	
	final Audio165373 owner;
	final AudioItem item;
	
	
	Audio165373$18(Audio165373 activity, AudioItem item) {
		
		owner = activity;
		this.item = item;
	}
	
	
	
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The pending track is cleared here before the fields are set, unlike the TrackInfoListener
		// path.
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
