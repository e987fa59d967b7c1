package com.eldevio.masterkicauburungoffline;

/**
 * Download callback bound to one audio item; it hands the result back to the owning activity.
 */
final class Audio165363$16 implements MetadataFetchTask.FetchCallback
{
	final Audio165363 owner;
	final AudioItem item;

	
	Audio165363$16(Audio165363 parent, AudioItem audioItem)
	{
		owner = parent;
		item = audioItem;
	}
	
	@Override
	public final void onResult(StreamMetadata res)
	{
		owner.showTrackInfo(item, res);
	}
	
	@Override
	public final void onStatus(String st, int errtype)
	{
		// Error types -3 and -1 keep the stream's url as the owner's last bad HTML; other types
		// are ignored.
		if((errtype == -3)||(errtype == -1))
		{
			owner.lastBadHtml = st;
		}
	}
}
