/*
 * A listener that finishes a track-info lookup: it closes dialog 3, clears the running task and
 * the pending item, fills the track-info fields from the parsed result (or empty strings when it
 * is null), and opens dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165376$17 implements TrackInfoListener {

    final Audio165376 audio;
    final AudioItem item;
    
    Audio165376$17(Audio165376 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override public final void onTrackInfo(TrackInfo parsedTrackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTaskRunning = null;
        this.audio.trackInfoTitle = this.item.title;
        if(parsedTrackInfo != null) {
        	audio.trackInfoArtist = parsedTrackInfo.artist;
        	this.audio.trackInfoAlbum = parsedTrackInfo.album;
        	this.audio.trackInfoYear = parsedTrackInfo.year;
        } else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
