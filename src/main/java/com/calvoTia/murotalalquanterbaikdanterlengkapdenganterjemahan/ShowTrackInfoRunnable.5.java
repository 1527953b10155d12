package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 without a TrackInfo. Artist, album, year and shoutcast are blanked so stale
 * values from an earlier track are not shown.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio162619 owner;
	ShowTrackInfoRunnable(Audio162619 audio162619, AudioItem audioitem) {
		owner = audio162619;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio162619.access$5100(owner);
		Audio162619.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio162619.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
