package com.eldevio.masterkicauburungoffline;

/**
 * Callback implementation for track info
 */
final class Audio165380$16 implements MetadataFetchTask.FetchCallback {

	/**
	 * Holds the activity and the item whose info was requested, for use when the download returns.
	 */
	Audio165380$16(Audio165380 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}


	@Override
	public final void onStatus(String data, int status) {
		// Keep the raw data for these status codes
		switch(status) {
		// Stores the raw response for only these two status codes; every other status is ignored.
		case -3:
		case -1:
			audio.lastBadHtml = data;
		}
	}
	
	final Audio165380 audio;
	final AudioItem item;
}
