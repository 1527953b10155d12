/*
 * Shows dialog 2 for one item using only its own title and description, with no fetched metadata,
 * after removing dialog 3.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162557ShowTrackInfoRunnable implements Runnable {
	final Audio162557 activity;
	final AudioItem item;

	Audio162557ShowTrackInfoRunnable(Audio162557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Task and pending item are cleared first, before the fields are filled.
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Blank strings overwrite whatever an earlier track left in these fields.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
