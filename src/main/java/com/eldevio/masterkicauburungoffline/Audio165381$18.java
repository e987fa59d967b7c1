package com.eldevio.masterkicauburungoffline;

final class Audio165381$18
	implements Runnable {

	
	Audio165381$18(Audio165381 audio165381, AudioItem audioitem) {
		super();
		outer = audio165381;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		com.eldevio.masterkicauburungoffline.Audio165381.access$5000(outer);
		com.eldevio.masterkicauburungoffline.Audio165381.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		com.eldevio.masterkicauburungoffline.Audio165381.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio165381 outer;
	final AudioItem item;
}
