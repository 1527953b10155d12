package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Runnable that shows the track info dialog with only the item's own title and description.
 */
final class Audio162577ShowTrackInfoRunnable implements Runnable {
	final Audio162577 owner;
	final AudioItem item;

	Audio162577ShowTrackInfoRunnable(Audio162577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. All other fields are blanked.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Cleared before the new fields are set and before showingTrackInfo becomes true.
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
