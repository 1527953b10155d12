/*
 * Takes a track info result for one item and ends the request on Audio163083. It then moves from
 * the progress dialog (3) to the info dialog (2). A null result leaves artist, album and year
 * blank. The title and description always come from the item given at construction.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163083TrackInfoListener implements TrackInfoListener
{
	final Audio163083 outer;
	final AudioItem item;
	
	Audio163083TrackInfoListener(Audio163083 audio163083, AudioItem value)
	{
		this.outer = audio163083;
		this.item = value;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position is reset before showingTrackInfo is set and the pending item is
		// cleared.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
