package com.eldevio.masterkicauburungoffline;

/**
 * Download callback that hands the result to the outer screen and keeps the stream's url for status
 * codes -3 and -1.
 */
final class Audio165361$16 implements MetadataFetchTask.FetchCallback {
	final Audio165361 outer;
	final AudioItem item;
	
	Audio165361$16(Audio165361 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			// Only the latest url is kept, and every other code leaves the stored value
			// unchanged.
			outer.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
