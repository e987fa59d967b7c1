/*
 * Fallback that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other track field blank and scroll reset.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165361$18 implements Runnable {
	final Audio165361 outer;
	final AudioItem item;
	Audio165361$18(Audio165361 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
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
}
