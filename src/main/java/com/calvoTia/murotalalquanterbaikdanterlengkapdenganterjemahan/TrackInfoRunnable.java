package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoRunnable implements Runnable {
	final Audio163081 activity;
	final AudioItem item;

	TrackInfoRunnable(Audio163081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity._showTrackInfoDownloading();
		this.activity._hideTrackInfoDownloading();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setTrackInfoText();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
