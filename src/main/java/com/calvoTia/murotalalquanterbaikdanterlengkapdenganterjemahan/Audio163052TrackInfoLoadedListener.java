/*
 * Copies a lookup result into the activity's track-info fields and opens dialog 2. Title and
 * description always come from the item; artist, album and year come from trackInfo.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163052TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio163052 activity;

	Audio163052TrackInfoLoadedListener(Audio163052 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo gives an empty artist, album and year, so values from an earlier item
		// are overwritten either way.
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
		// The pending item is cleared only after every field is set, just before showDialog.
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
	
}
