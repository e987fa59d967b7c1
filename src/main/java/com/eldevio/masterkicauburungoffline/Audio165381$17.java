/*
 * Handles the end of a track info lookup. It removes dialog 3 and clears the pending task, copies
 * the title, description and any artist, album and year into the outer activity, then shows dialog
 * 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165381$17
	implements TrackInfoListener {

	
	Audio165381$17(Audio165381 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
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

	final Audio165381 outer;
	final AudioItem item;
}
