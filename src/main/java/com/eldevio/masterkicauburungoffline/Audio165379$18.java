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
        // Shows dialog 2 with only the title and description, clearing every other field to an
        // empty string.
        this.audio.removeDialog(3);
        Audio165379.access$5000(this.audio);
        Audio165379.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio165379.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
