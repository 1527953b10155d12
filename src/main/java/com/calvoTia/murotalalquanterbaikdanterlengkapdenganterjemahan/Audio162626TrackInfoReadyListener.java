/*
 * Receives track info for the owner. It closes dialog 3, clears the task and fills the title and
 * description from the item. Artist, album and year come from the info or are left blank. It
 * resets the scroll, clears trackInfoItem and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162626TrackInfoReadyListener implements TrackInfoListener {

	private final Audio162626 owner;
	private final AudioItem item;

    Audio162626TrackInfoReadyListener(Audio162626 activity, AudioItem item) {
        this.owner = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year, so values from an earlier track cannot stay
		// on screen.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Fields are set before the dialog is shown, so it shows the new track.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
