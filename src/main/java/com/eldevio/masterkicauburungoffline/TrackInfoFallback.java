package com.eldevio.masterkicauburungoffline;

final class TrackInfoFallback implements Runnable {

    final Audio165377 owner;
    
    private final AudioItem item;
    
    TrackInfoFallback(final Audio165377 owner, final AudioItem it) {
        this.owner = owner;
        this.item = it;
    }
    
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike TrackInfoCallback, the dialog is prepared before the fields are filled in. It
        // therefore sees the previous values until the fields below are written and showDialog runs.
        owner.pendingItem = null;
        // no track info available, show only the item's own title and description
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
