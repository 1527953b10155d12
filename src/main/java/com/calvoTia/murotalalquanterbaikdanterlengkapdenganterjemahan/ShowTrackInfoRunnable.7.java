package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio162626 owner;
	private final AudioItem item;

    ShowTrackInfoRunnable(Audio162626 activity, AudioItem item) {
        this.owner = activity;
		this.item = item;
    }

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoViews();
		this.owner.prepareTrackInfo();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
