/*
 * Passes a metadata fetch for one AudioItem back to its Audio165379 object: a result goes to
 * showTrackInfo together with that item, while status reports only update the object's
 * lastBad7Html field.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165379$16 implements MetadataFetchTask.FetchCallback {
    final Audio165379 audio;
    final AudioItem item;

    Audio165379$16(Audio165379 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onStatus(String response, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the failed stream url in lastBad7Html; every other code is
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
