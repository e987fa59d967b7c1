package com.eldevio.masterkicauburungoffline;

/**
 * The kind of a track, named in lower case by the screens' track-types arrays: an asset under the
 * playlist folder, a remote file that can be downloaded, or a live stream.
 */
public enum PlayerType {
    /**
     * The names equal the upper-cased type strings, and playlists are saved with name() and loaded
     * with valueOf.
     */
    ASSET, FILE, STREAM;

    /** A live stream has no fixed file: it is never downloaded or set as a ringtone. */
    public boolean isLive() {
        return this == STREAM;
    }
}
