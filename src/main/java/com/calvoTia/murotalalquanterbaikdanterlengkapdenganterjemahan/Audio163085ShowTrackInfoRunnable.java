/*
 * Runnable that replaces Audio163085's progress dialog (3) with the info dialog (2) for one item.
 * The task and pending item are cleared first, then the dialog shows only the item's title and
 * description, with artist, album, year and shoutcast text blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163085ShowTrackInfoRunnable implements Runnable {

	final Audio163085 archive;
	final AudioItem item;

	Audio163085ShowTrackInfoRunnable(Audio163085 archive, AudioItem item) {
		this.archive = archive;
		this.item = item;
	}

	@Override
	public final void run() {
		archive.removeDialog(3);
		archive.trackInfoTask = null;
		archive.pendingTrackInfoItem = null;
		archive.trackInfoTitle = item.title;
		archive.trackInfoArtist = "";
		archive.trackInfoAlbum = "";
		archive.trackInfoYear = "";
		archive.trackInfoShoutcast = "";
		archive.trackInfoDescription = item.description;
		archive.trackInfoScrollY = 0;
		archive.showingTrackInfo = true;
		archive.showDialog(2);
	}
}
