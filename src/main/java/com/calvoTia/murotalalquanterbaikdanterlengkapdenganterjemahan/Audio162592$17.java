package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162592$17 implements TrackInfoListener {
	final Audio162592 activity;
	final AudioItem item;
	
	Audio162592$17(Audio162592 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and retrieval is stopped before the details dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopRetrievingTrackInfo();

		// Display track details in dialog
		activity.trackTitle = item.title;
		// A null trackInfo still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.patchParagraphSeparators();
		activity.showingTrackInfo = true;
		activity.startRefreshingTrackInfo();
		activity.showDialog(2);
	}
}
