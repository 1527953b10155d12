package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track info fields for one item, then clears the pending item and shows dialog 2.
 */
final class Audio163087TrackInfoListener implements TrackInfoListener {

	final Audio163087 audio;
	final AudioItem item;

	Audio163087TrackInfoListener(Audio163087 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Track Info downloaded
		audio.removeDialog(3);

		audio.trackInfoTask = null;

		// Title and description always come from the item, not from trackInfo.
		audio.trackTitle = item.title;
		if (null != trackInfo) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;

		}
		else {
			// With no trackInfo, these fields are blank rather than left from before.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.trackInfoShown = true;
		audio.pendingTrackItem = null;

		audio.showDialog(2);

	}

}
