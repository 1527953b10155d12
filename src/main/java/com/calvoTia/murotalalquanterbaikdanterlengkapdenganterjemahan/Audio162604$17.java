package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162604$17 implements TrackInfoCallback {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604$17(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);

		Audio162604.access$5100(this.owner);
		this.owner.trackTitle = this.item.title;

		// When track info is null, the fields get empty strings rather than null.
		if (trackInfo == null) {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		else {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		}

		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio162604.access$4900(this.owner);

		// playerOpening is set before access$5300 and showDialog(2) run.
		this.owner.playerOpening = true;
		Audio162604.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
