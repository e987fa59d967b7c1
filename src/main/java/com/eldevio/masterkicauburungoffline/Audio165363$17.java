/*
 * Handles the track info result for one audio item. It dismisses dialog 3 and clears the owner's
 * pending task and track. It then fills the owner's track info fields from the item and the info
 * and shows dialog 2.
 */
package com.eldevio.masterkicauburungoffline;

final class Audio165363$17 implements TrackInfoListener
{
	final Audio165363 owner;
	final AudioItem item;

	
	Audio165363$17(Audio165363 parent, AudioItem audioItem)
	{
		owner = parent;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dismiss the fetching info dialog if shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null info leaves artist, album and year blank instead of null.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
