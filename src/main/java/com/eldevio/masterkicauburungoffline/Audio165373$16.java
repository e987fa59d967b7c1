package com.eldevio.masterkicauburungoffline;

/**
 * Fetch callback bound to one activity and item; shows stream metadata on success.
 */
final class Audio165373$16 implements MetadataFetchTask.FetchCallback {
	
	final Audio165373 owner;
	final AudioItem item;
	
	
	Audio165373$16(Audio165373 activity, AudioItem item) {
		
		owner = activity;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(StreamMetadata streamMetadata) {
		
		owner.showTrackInfo(item, streamMetadata);
	}
	
	
	@Override
	public final void onStatus(String html, int errType) {
		
		switch (errType) {
		
			// Only error types -3 and -1 keep the stream's url; other error types are ignored.
			case -3 :
			case -1 :
				
				owner.lastBadHtml = html;
				
				break;
		}
	}
}
