package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoReadyListener implements TrackInfoListener {

	private final Audio162626 owner;
	private final AudioItem item;

    TrackInfoReadyListener(Audio162626 activity, AudioItem item) {
        this.owner = activity;
		this.item = item;
    }

	/**
	 * A null info blanks artist, album and year, so values from the previous track are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoViews();
		this.owner.trackTitle = this.item.title;
		if (info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackYear = info.year;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// Fields are set before the refresh so the views show the new track.
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
	}
}
