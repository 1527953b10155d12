/*
 * Closes dialog 3, copies a lookup result for one item into the Audio163042 dialog fields, and
 * then shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042TrackInfoListener implements TrackInfoListener {

	Audio163042TrackInfoListener(Audio163042 audio, AudioItem audioItem) {
		activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		// A null trackInfo blanks artist, album and year instead of leaving values from an earlier
		// track in place.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always emptied, and the description always comes from the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// trackInfoItem is cleared only after showingTrackInfo is set.
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}

	private final Audio163042 activity;
	private final AudioItem audioItem;
}
