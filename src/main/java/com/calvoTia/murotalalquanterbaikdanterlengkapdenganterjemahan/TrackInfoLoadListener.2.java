package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadListener
implements TrackInfoListener {

    private final Audio162619 owner;
	private final AudioItem item;
	TrackInfoLoadListener(Audio162619 audio162619, AudioItem audioitem) {
		owner = audio162619;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		owner.removeDialog(3);
		Audio162619.access$5100(owner);

		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio162619.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio162619.access$5300(owner);
		owner.showDialog(2);
	}
}
