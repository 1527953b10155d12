/*
 * Fallback display: removes dialog 3, clears trackInfoTask and trackInfoItem, takes the title from
 * the item, blanks artist, album, year and shoutcast, and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the same fields as Audio162604TrackInfoListener with no track info, but clears trackInfoItem before setting
 * them.
 */
final class Audio162604ShowTrackInfoRunnable implements Runnable {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604ShowTrackInfoRunnable(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		// The description comes from item.url, as in Audio162604TrackInfoListener.
		this.owner.trackInfoDescription = this.item.url;
		this.owner.trackInfoScrollY = 0;

		// showingTrackInfo is set only after every field is written, just before showDialog(2).
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
