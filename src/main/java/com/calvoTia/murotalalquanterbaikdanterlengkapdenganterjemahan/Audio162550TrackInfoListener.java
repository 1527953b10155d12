/*
 * Completes a track info lookup. It closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, fills the activity's info fields from the item and the result, and opens
 * dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162550TrackInfoListener implements TrackInfoListener
{
	final Audio162550 outer;

	final AudioItem audioItem;

	Audio162550TrackInfoListener(final Audio162550 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog: artist, album and year become empty strings, so
		// the dialog shows only the title and description.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrackInfoItem = null;
		this.outer.showDialog(2);
	}
}
