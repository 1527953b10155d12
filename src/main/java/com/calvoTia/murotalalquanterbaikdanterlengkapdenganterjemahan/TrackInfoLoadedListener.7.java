package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio163052 activity;

	TrackInfoLoadedListener(Audio163052 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio163052.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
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
		Audio163052.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio163052.updateTrackInfoMenu(activity);
		activity.showDialog(2);
	}
	
}
