/*
 * Shows dialog 2 for an item from its title and description alone. It blanks artist, album, year
 * and shoutcast, and clears both the task and gettingTrackInfo.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162592ShowTrackInfoRunnable implements Runnable {
	final Audio162592 activity;
	final AudioItem item;
	
	Audio162592ShowTrackInfoRunnable(Audio162592 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show track info without details in dialog
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
