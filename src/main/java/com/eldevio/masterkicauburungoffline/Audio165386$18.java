package com.eldevio.masterkicauburungoffline;

/**
 * Shows dialog 2 with only the item's title and description, closing dialog 3 first.
 */
final class Audio165386$18 implements Runnable {
	final Audio165386 audio;
	final AudioItem item;
	
	Audio165386$18(final Audio165386 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		// Called before the fields are set, unlike the TrackInfoListener path, so the refresh sees
		// the previous values.
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
