/*
 * Passes a metadata fetch back to its owner: a result goes to showTrackInfo with the item given at
 * construction, and some status messages are kept.
 */
package com.eldevio.masterkicauburungoffline;

final class MetadataCallback implements MetadataFetchTask.FetchCallback {
	
	final Audio165377 owner;
	
	private final AudioItem item;
	
	MetadataCallback(final Audio165377 owner, final AudioItem it) {
		this.owner = owner;
		this.item = it;
	}

	public void onResult(final StreamMetadata result) {
		owner.showTrackInfo(item, result);

	}

	public void onStatus(final String msg, final int level) {
		// Only levels -3 and -1 store the message in owner.lastBadHtml; every other level is
		// ignored.
		switch (level) {
		case -3:
			owner.lastBadHtml = msg;

			break;
		case -1:
			owner.lastBadHtml = msg;
			break;
		default:
			break;
		}

	}

}
