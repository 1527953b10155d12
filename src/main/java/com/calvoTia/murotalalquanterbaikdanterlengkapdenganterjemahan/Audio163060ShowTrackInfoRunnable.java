/*
 * Posted to show an AudioItem's info on an Audio163060 screen without fetched tags: it closes
 * dialog 3, clears the task and pending item, takes title and description from the item, empties
 * the rest, resets the scroll and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163060ShowTrackInfoRunnable implements Runnable {
	
	final Audio163060 audio;
	final AudioItem item;
	
	Audio163060ShowTrackInfoRunnable(Audio163060 audio, AudioItem item) {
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
