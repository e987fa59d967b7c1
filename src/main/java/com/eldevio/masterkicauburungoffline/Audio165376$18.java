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
    	this.audio.trackInfoTaskRunning = null;
		// The pending item is cleared before the fields are reset, so a restart does not fetch it
		// again.
		this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
    	this.audio.trackInfoScrollY = 0;
    	this.audio.showingTrackInfo = true;
    	this.audio.showDialog(2);
	}
}
