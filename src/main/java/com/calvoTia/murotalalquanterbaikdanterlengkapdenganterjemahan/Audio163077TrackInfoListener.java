/*
 * Applies a track info lookup result for one AudioItem to the Audio163077 owner. Dialog 3 is
 * removed, trackInfoTask and pendingTrackInfoItem are cleared, the trackInfo fields are set from
 * item and result, and dialog 2 is shown.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163077TrackInfoListener implements TrackInfoListener {
	final Audio163077 owner;
	final AudioItem item;
	Audio163077TrackInfoListener(Audio163077 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
