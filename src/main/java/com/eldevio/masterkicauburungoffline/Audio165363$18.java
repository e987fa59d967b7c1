package com.eldevio.masterkicauburungoffline;

/**
 * Fallback that shows the track dialog with only the item's title and description and blank other
 * fields.
 */
final class Audio165363$18 implements Runnable
{
	final Audio165363 owner;
	final AudioItem item;

	
	Audio165363$18(Audio165363 parent, AudioItem audioItem)
	{
		owner = parent;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike the listener, pendingTrack is cleared before the fields are filled rather than after.
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
