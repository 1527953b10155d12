package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162592$18 implements Runnable {
	final Audio162592 activity;
	final AudioItem item;
	
	Audio162592$18(Audio162592 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show track info without details in dialog
		activity.removeDialog(3);
		activity.stopRetrievingTrackInfo();
		activity.startRefreshingTrackInfo();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.patchParagraphSeparators();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
