/*
 * Opens the Audio162618 track info dialog from the item alone: it closes dialog 3, clears the
 * running task and pending item, takes title and description from the item, empties the artist,
 * album, year and stream fields, scrolls to the top and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618ShowTrackInfoRunnable implements Runnable
{
	final Audio162618 activity;
	private final AudioItem audioItem;
	
	Audio162618ShowTrackInfoRunnable(Audio162618 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
