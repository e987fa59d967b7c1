package com.eldevio.masterkicauburungoffline;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoListener {

    /**
     * Called with null info when the file holds none of the tags.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * Called when the file could not be read; unless overridden it counts as no tags.
     */
    default void onError(String message) {
        // A failed read then looks the same to the screen as a file without tags.
        onTrackInfo(null);
    }
}
