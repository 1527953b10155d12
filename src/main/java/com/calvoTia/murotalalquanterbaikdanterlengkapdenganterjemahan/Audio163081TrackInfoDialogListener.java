/*
 * Callback for a track-info load bound to one item: it closes dialog 3, drops the task reference,
 * merges the item's fields with the loaded info into the activity's trackInfo fields and then
 * opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163081TrackInfoDialogListener implements TrackInfoListener {
	final Audio163081 activity;
	final AudioItem item;

	Audio163081TrackInfoDialogListener(Audio163081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * When info is null, artist, album and year are blank. The fields and showingTrackInfo must
	 * be set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		// Together with pendingTrackItem, which is cleared further down, this leaves the activity
		// holding neither the finished task nor the item that was waiting on it.
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if(info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
