package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042ShowTrackInfoRunnable implements Runnable {

	Audio163042ShowTrackInfoRunnable(Audio163042 audio, AudioItem audioItem) {
		audio163042 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio163042.removeDialog(3);
		audio163042.trackInfoTask = null;
		audio163042.trackInfoItem = null;
		audio163042.trackInfoTitle = audioItem.title;
		audio163042.trackInfoArtist = "";
		audio163042.trackInfoAlbum = "";
		audio163042.trackInfoYear = "";
		audio163042.trackInfoShoutcast = "";
		audio163042.trackInfoDescription = audioItem.description;
		audio163042.trackInfoScrollY = 0;
		audio163042.showingTrackInfo = true;
		audio163042.showDialog(2);
	}

	private final Audio163042 audio163042;
	private final AudioItem audioItem;
}
