package com.eldevio.masterkicauburungoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    /**
     * read never sets the description.
     */
    String description;

    /**
     * Reads the tags from a retriever that has its data source, or gives null when there are none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only these four tags count, so a file with none of them gives null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
