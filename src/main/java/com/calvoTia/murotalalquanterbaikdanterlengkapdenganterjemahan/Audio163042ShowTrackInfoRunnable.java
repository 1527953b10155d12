/*
 * Closes dialog 3 and opens dialog 2 for one item, using only its title and description. Every
 * other track info field is left blank and the scroll is reset to the top.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042ShowTrackInfoRunnable implements Runnable {

	Audio163042ShowTrackInfoRunnable(Audio163042 audio, AudioItem audioItem) {
		activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The task and the pending item are cleared before any field is set.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio163042 activity;
	private final AudioItem audioItem;
}
