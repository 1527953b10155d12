/*
 * Applies a finished track info lookup to the owner for one item and shows dialog 2 in place of
 * dialog 3. The title comes from the item and the description field gets the item's url. Artist,
 * album and year come from the result, or stay empty when it is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162604TrackInfoListener implements TrackInfoListener {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604TrackInfoListener(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);

		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;

		if (trackInfo == null) {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		else {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.url;
		this.owner.trackInfoScrollY = 0;

		// showingTrackInfo is set before trackInfoItem is cleared and showDialog(2) runs.
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
