/*
 * Completion callback for a track-info lookup in Audio163074. It removes dialog 3 and clears
 * trackInfoTask and pendingTrackItem. It copies the item's title and description and the result's
 * artist, album and year, then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163074TrackInfoLoadListener implements TrackInfoListener
{
	final Audio163074 activity;
	
	final AudioItem item;
	
	Audio163074TrackInfoLoadListener(Audio163074 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// All fields are set before showDialog so the dialog shows them. A null trackinfo leaves
		// artist, album and year blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blank on both paths, whether or not trackinfo is null.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
