/*
 * Takes the result of a track info task for one item, copies it into the activity's track info
 * fields and swaps dialog 3 for dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162557TrackInfoListener implements TrackInfoListener {
	final Audio162557 activity;
	final AudioItem item;

	Audio162557TrackInfoListener(Audio162557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		// Title and description come from the item given at construction, never from trackInfo.
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year instead of keeping an earlier track's
		// values.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always blank on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll resets to the top for each new result.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The pending item is cleared only after every field is filled, just before dialog 2
		// opens.
		this.activity.gettingTrackInfoItem = null;
		this.activity.showDialog(2);
	}

}
