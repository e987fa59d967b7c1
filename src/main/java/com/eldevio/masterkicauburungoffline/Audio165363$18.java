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
		Audio165363.access$5000(owner);
		// Unlike the listener, access$5200 runs before the fields are filled rather than after.
		Audio165363.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio165363.access$4800(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
