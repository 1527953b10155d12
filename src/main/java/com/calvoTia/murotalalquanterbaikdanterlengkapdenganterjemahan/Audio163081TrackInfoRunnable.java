/*
 * Opens dialog 2 without loaded info: it drops the task and pending item, takes the title and
 * description from the item, and empties every other displayed field.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163081TrackInfoRunnable implements Runnable {
	final Audio163081 activity;
	final AudioItem item;

	Audio163081TrackInfoRunnable(Audio163081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Reset to 0 so the dialog does not reuse a scroll offset left from a previous track.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
