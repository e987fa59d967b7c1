/*
 * Fills the Audio165379 track-info fields for one item, then removes dialog 3 and shows dialog 2.
 * Title and description always come from the item, and with null info the artist, album and year
 * are empty strings.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165379$17 implements TrackInfoListener {
    final Audio165379 audio;
    final AudioItem item;

    Audio165379$17(Audio165379 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The shoutcast field is cleared whether or not info arrived, and the scroll position is
        // reset to the top.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Clearing the task and the pending item marks no lookup as outstanding before the dialog
        // opens.
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
