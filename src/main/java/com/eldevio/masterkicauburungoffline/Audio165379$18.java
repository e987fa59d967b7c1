/*
 * Shows track info for one item without fetched details: it removes dialog 3, clears the pending
 * task and item, and empties artist, album, year and shoutcast. Title and description come from
 * the item, and then dialog 2 opens.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165379$18 implements Runnable {
    final Audio165379 audio;
    final AudioItem item;

    Audio165379$18(Audio165379 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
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
