package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the same dialog as $17 with no track info, but pendingTrackInfoItem is cleared before the
 * fields are filled and before showingTrackInfo is set.
 */
final class Audio162550ShowTrackInfoRunnable implements Runnable
{
	final Audio162550 outer;

	final AudioItem audioItem;

	Audio162550ShowTrackInfoRunnable(final Audio162550 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
