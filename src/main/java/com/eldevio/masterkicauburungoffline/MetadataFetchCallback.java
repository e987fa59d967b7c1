package com.eldevio.masterkicauburungoffline;

/**
 * Passes fetch results to the owner; only failures with reason -3 or -1 keep the stream's uri.
 */
final class MetadataFetchCallback implements MetadataFetchTask.FetchCallback {
	private final Audio165375 owner;
	private final AudioItem item;
	
	MetadataFetchCallback(Audio165375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onStatus(final String html, final int reason) {
		switch (reason) {
			// Any other failure reason is ignored and leaves lastErrorHtml as it was.
			case -3:
			case -1:
				owner.lastErrorHtml = html;
				break;
		}
	}
}
