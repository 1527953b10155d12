/*
 * Shows an AudioItem's info on an Audio163055 screen when no tags are available: it closes dialog
 * 3, clears the task and pending item, takes title and description from the item, blanks the other
 * fields, scrolls to the top and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163055ShowTrackInfoRunnable implements Runnable {
	final Audio163055 audio;
	final AudioItem item;

	Audio163055ShowTrackInfoRunnable(Audio163055 audio, AudioItem item) {
		this.audio = audio; this.item = item; }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
