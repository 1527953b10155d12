/*
 * Fills the activity's track-info fields from the item alone and opens dialog 2. Artist, album,
 * year and shoutcast become empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163052ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio163052 activity;

	Audio163052ShowTrackInfoTask(Audio163052 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Both the task reference and the pending item are cleared before any field is written.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
