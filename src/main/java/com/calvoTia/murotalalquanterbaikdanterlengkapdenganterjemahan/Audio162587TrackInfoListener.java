package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162587TrackInfoListener implements TrackInfoListener {
	final Audio162587 owner;
	final AudioItem item;

	Audio162587TrackInfoListener(Audio162587 paramAudio162587, AudioItem paramAudioItem) {
		owner = paramAudio162587;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// The dialog is removed and the task cleared first, so both happen even when
		// paramTrackInfo is null.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		// Shown last, so the dialog reads the fields set above.
		owner.showDialog(2);
	}
}
