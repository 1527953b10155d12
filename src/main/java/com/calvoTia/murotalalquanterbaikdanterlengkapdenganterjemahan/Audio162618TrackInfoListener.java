/*
 * Fills the Audio162618 activity's track info from a finished lookup for one item and opens dialog
 * 2. Dialog 3 is removed and the task cleared first; title and description always come from the
 * item, artist, album and year from the result, and the stream field stays empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618TrackInfoListener implements TrackInfoListener
{
	final Audio162618 activity;
	private final AudioItem audioItem;
	
	Audio162618TrackInfoListener(Audio162618 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	// Callback when track metadata info recieved.
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result leaves those three fields as empty strings.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
