/*
 * A callback for one metadata fetch about a single item: results go to the activity's track-info
 * display, and status codes -3 and -1 store their message in the activity.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165376$16 implements MetadataFetchTask.FetchCallback {

    final Audio165376 audio;
    final AudioItem item;
    
    Audio165376$16(Audio165376 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override public final void onResult(StreamMetadata meta) {
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override public final void onStatus(String errorMsg, int errorCode) {
        switch(errorCode) {
        case -3:
        case -1:
            this.audio.lastBad7Html = errorMsg;
            break;
        default: break;
        }
    }
}
