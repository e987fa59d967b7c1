/*
 * Handles the result of a track info lookup for one item. It removes dialog 3, clears the outer
 * object's pending task and item, fills the track info fields from the result and the item, and
 * then shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165368$17 implements TrackInfoListener {
	final Audio165368 outer;
	final AudioItem item;
	
	Audio165368$17(Audio165368 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
    // Update the dialog with the new info as soon as we get it
    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still opens dialog 2, with these three fields set to empty strings
            // instead of null.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
        
    }
};
