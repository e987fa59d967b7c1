package com.eldevio.masterkicauburungoffline;

final class Audio165379$16 implements MetadataFetchTask.FetchCallback {
    final Audio165379 audio;
    final AudioItem item;

    Audio165379$16(Audio165379 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        // Forwards the fetched metadata for this item to the owning Audio165379.
        Audio165379.access$3000(this.audio, this.item, metadata);
    }

    @Override
    public final void onFetchFailed(String response, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the response body in lastBad7Html; every other code is
            // ignored.
            case -3:
            case -1: {
                this.audio.lastBad7Html = response;
                break;
            }
            default:
                break;
        }
    }
}
