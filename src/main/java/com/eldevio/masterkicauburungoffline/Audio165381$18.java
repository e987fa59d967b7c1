/*
 * Opens dialog 2 for the item without any looked-up details. It removes dialog 3, clears the
 * pending task, and leaves artist, album, year and shoutcast blank.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165381$18
	implements Runnable {

	
	Audio165381$18(Audio165381 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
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

	final Audio165381 outer;
	final AudioItem item;
}
