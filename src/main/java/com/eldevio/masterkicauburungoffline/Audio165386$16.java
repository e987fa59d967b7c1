/*
 * Routes a metadata fetch back to its Audio165386 and item: a result is passed to showTrackInfo,
 * and the page HTML is kept in lastBadHtml only for response codes -1 and -3.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165386$16 implements MetadataFetchTask.FetchCallback {
	final Audio165386 audio;
	final AudioItem item;
	
	Audio165386$16(final Audio165386 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult( StreamMetadata track ) {
		// Display result
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onStatus(String pageHtml, int responseCode) {
		// Keep the stream's url only for these response codes
		if (responseCode == -1) {
			// Other response codes leave lastBadHtml unchanged.
			audio.lastBadHtml = pageHtml;
		} else if (responseCode == -3) {
			audio.lastBadHtml = pageHtml;
		}
	}
}
