/*
 * Receives a track-info result for the owner. It closes dialog 3, clears the task and takes title
 * and description from the item. Artist, album and year come from the info, or are blank when the
 * info is null. Last it clears the pending item and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162622TrackInfoListener implements TrackInfoListener {
	final Audio162622 owner;
	final AudioItem	item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

	Audio162622TrackInfoListener(Audio162622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
