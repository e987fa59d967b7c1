/*
 * Removes dialog 3, clears the outer object's pending task and item, sets artist, album, year and
 * the shoutcast field to empty strings, resets the scroll value, and then shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

// Shows the track info dialog with only the item's title and description
final class Audio165368$18 implements Runnable {
	final Audio165368 outer;
	final AudioItem item;
	
	Audio165368$18(Audio165368 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
    @Override
    final public void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        
    }
};
