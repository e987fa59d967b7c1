package com.eldevio.masterkicauburungoffline;

/**
 * Fallback that opens the track info dialog with only the item's title and description filled in.
 */
final class Audio165361$18 implements Runnable {
	final Audio165361 outer;
	final AudioItem item;
	Audio165361$18(Audio165361 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	public final void run() {
		outer.removeDialog(3);
		Audio165361.access$5000(outer);
		Audio165361.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio165361.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
