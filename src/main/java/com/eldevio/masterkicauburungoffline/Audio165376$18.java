package com.eldevio.masterkicauburungoffline;

final class Audio165376$18 implements Runnable {

    final Audio165376 audio;
    final AudioItem item;
    
    Audio165376$18(Audio165376 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	/**
	 * Fallback that shows the dialog with only the item's own title and description, all tag
	 * fields blank.
	 */
	@Override public final void run() {
    	this.audio.removeDialog(3);
    	this.audio.stopProgress();
		// The view is refreshed before the fields are reset and the dialog is prepared, so it may
		// still show old values until later.
		this.audio.refreshTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
    	this.audio.prepareTrackInfoDialog();
    	this.audio.showingTrackInfo = true;
    	this.audio.showDialog(2);
	}
}
