package com.eldevio.masterkicauburungoffline;

// Receives the track info download result and the raw page text
final class Audio165368$16 implements MetadataFetchTask.FetchCallback {
	final Audio165368 outer;
	final AudioItem item;
	
	Audio165368$16(Audio165368 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
    @Override
    final public void onResult(StreamMetadata result) {
        outer.showTrackInfo(item, result);
       
    }

    // Keep the page text for the status codes -3 and -1
    @Override
    final public void onStatus(String html, int httpStatusCode) {
        // Only these negative codes store the page text. All other codes leave lastHtml as it was.
        switch (httpStatusCode) {
            case -3 :
            case -1 :
                outer.lastHtml = html;
                break;
        }
    }
};
