/*
 * Opens Audio163074's dialog 2 for an item when no TrackInfo is used. It clears trackInfoTask and
 * pendingTrackItem before filling the fields, so the result matches the null case of
 * Audio163074TrackInfoLoadListener.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163074TrackInfoFallback implements Runnable
{
	final Audio163074 activity;
	
	final AudioItem item;
	
	Audio163074TrackInfoFallback(Audio163074 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows the item's title and description with artist, album, year and shoutcast blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resetting the scroll value keeps a previous track's position from being reused.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
