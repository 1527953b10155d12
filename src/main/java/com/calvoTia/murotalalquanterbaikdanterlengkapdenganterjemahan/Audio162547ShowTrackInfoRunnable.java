/*
 * Posted to the activity's handler when a track's details cannot be read. It closes dialog 3,
 * clears the task and pending item, and opens dialog 2 with only the item's title and description;
 * artist, album, year and shoutcast are blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162547ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio162547 audio;

	Audio162547ShowTrackInfoRunnable(final Audio162547 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
