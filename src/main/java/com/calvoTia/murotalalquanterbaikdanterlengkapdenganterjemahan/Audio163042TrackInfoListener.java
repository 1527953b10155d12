package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042TrackInfoListener implements TrackInfoListener {

	Audio163042TrackInfoListener(Audio163042 audio, AudioItem audioItem) {
		audio163042 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio163042.removeDialog(3);
		audio163042.trackInfoTask = null;
		audio163042.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			audio163042.trackInfoArtist = trackinfo.artist;
			audio163042.trackInfoAlbum = trackinfo.album;
			audio163042.trackInfoYear = trackinfo.year;
		} else {
			audio163042.trackInfoArtist = "";
			audio163042.trackInfoAlbum = "";
			audio163042.trackInfoYear = "";
		}
		audio163042.trackInfoShoutcast = "";
		audio163042.trackInfoDescription = audioItem.description;
		audio163042.trackInfoScrollY = 0;
		audio163042.showingTrackInfo = true;
		audio163042.trackInfoItem = null;
		audio163042.showDialog(2);
	}

	private final Audio163042 audio163042;
	private final AudioItem audioItem;
}
