/*
 * Copies one track-info result for an AudioItem into the fields Audio162587 shares for dialog 2,
 * then shows that dialog with metadataTask and pendingItem cleared.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162587TrackInfoListener implements TrackInfoListener {
	final Audio162587 owner;
	final AudioItem item;

	Audio162587TrackInfoListener(Audio162587 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog is removed and the task cleared first, so both happen even when
		// trackInfo is null.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// On null, year, album and artist are set to empty strings, so a previous track's values
		// are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingItem is cleared only after every display field is set, just before showDialog(2).
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
