/*
 * Runnable that swaps Audio163083's progress dialog (3) for the info dialog (2) for one item. It
 * first clears the pending task and item, then fills the info fields with the item's title and
 * description and blank artist, album, year and shoutcast text.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163083ShowTrackInfoRunnable implements Runnable
{
	final Audio163083 outer;
	final AudioItem item;
	
	Audio163083ShowTrackInfoRunnable(Audio163083 audio163083, AudioItem value)
	{
		this.outer = audio163083;
		this.item = value;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
