/*
 * Delivers a track-info lookup result for one AudioItem to an Audio163055 screen. It closes dialog
 * 3, drops the task reference, fills the fields from the item and the TrackInfo, then clears the
 * pending item just before opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163055TrackInfoListener implements TrackInfoListener {
	final Audio163055 audio;
	final AudioItem item;

	Audio163055TrackInfoListener(Audio163055 audio, AudioItem item) {
		this.audio = audio; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result stores empty strings for artist, album and year.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The fields must be filled before the dialog is shown.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		this.audio.showDialog(2);
	}
}
