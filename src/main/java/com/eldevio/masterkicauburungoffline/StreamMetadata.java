package com.eldevio.masterkicauburungoffline;

/**
 * A live stream's status as its SHOUTcast status page gives it. The shared empty() instance
 * stands for no status and is compared by identity.
 */
final class StreamMetadata {
    /**
     * Callers compare with empty() by identity, so another StreamMetadata with an empty title does
     * not count as no status.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /**
     * The counts stay 0 until something sets them.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
