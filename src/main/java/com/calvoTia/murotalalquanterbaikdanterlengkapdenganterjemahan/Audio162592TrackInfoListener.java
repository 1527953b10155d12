/*
 * Copies one track-info result for an AudioItem into the fields Audio162592 shares for dialog 2
 * and shows that dialog, after removing dialog 3 and clearing trackInfoTask.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162592TrackInfoListener implements TrackInfoListener {
	final Audio162592 activity;
	final AudioItem item;
	
	Audio162592TrackInfoListener(Audio162592 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		// Display track details in dialog
		activity.trackInfoTitle = item.title;
		// On null, empty strings replace artist, album and year so earlier values are not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// gettingTrackInfo is cleared last, just before showDialog(2).
		activity.gettingTrackInfo = null;
		activity.showDialog(2);
	}
}
