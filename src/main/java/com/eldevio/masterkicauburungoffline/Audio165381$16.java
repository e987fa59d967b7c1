package com.eldevio.masterkicauburungoffline;

/**
 * Download callback that hands the result back to the activity along with the item it was started
 * for.
 */
final class Audio165381$16 implements com.eldevio.masterkicauburungoffline.MetadataFetchTask.FetchCallback {

	
	Audio165381$16(Audio165381 audio, AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata downloadresult) {
		outer.showTrackInfoDialog(item, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		switch(i) {
			// Only status codes -3 and -1 store the stream's url as the last bad HTML; all other
			// codes are ignored.
			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;

			default:
				break;
		}
	}

	final Audio165381 outer;
	final AudioItem item;
}
