/*
 * Closes dialog 3, ends the audio screen's pending track-info request and opens dialog 2 showing
 * only the item's title and description, with the other track fields blank and the scroll reset.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163078ShowTrackInfoRunnable implements Runnable {
	final Audio163078 audio;
	final AudioItem item;

	Audio163078ShowTrackInfoRunnable(Audio163078 audio, AudioItem item) {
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
