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
        owner.cancelTrackInfoRequest();
        // Unlike TrackInfoCallback, the dialog is prepared before the fields are filled in. It
        // therefore sees the previous values until writeTrackInfo and showDialog run.
        owner.prepareTrackInfoDialog();
        // no track info available, show only the item's own title and description
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.writeTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
