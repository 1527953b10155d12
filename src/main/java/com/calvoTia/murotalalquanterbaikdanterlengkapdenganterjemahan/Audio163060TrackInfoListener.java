/*
 * Applies a track-info lookup to an Audio163060 screen: it closes dialog 3, drops the task
 * reference, copies the item's title and description and the TrackInfo's tags (empty strings when
 * it is null), resets the scroll, sets showingTrackInfo, clears pendingTrackItem and opens dialog
 * 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163060TrackInfoListener implements TrackInfoListener {

	final Audio163060 audio;
	final AudioItem item;

	Audio163060TrackInfoListener(Audio163060 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
