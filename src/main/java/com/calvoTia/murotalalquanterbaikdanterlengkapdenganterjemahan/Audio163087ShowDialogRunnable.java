package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 for the item with blank artist, album, year and comment. Unlike the track info
 * listener, it clears the pending item before the fields are set.
 */
final class Audio163087ShowDialogRunnable implements Runnable {

	final Audio163087 audio;
	final AudioItem item;

	Audio163087ShowDialogRunnable(Audio163087 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;

		audio.trackTitle = item.title;

		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.trackInfoShown = true;

		audio.showDialog(2);

	}

}
