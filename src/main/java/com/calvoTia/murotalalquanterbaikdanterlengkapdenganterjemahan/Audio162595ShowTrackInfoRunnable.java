/*
 * Opens the track info dialog for one item without fetched details: dialog 3 is removed,
 * metadataTask and pendingTrackItem are cleared, title and description come from the item, the
 * other text fields are blanked, and dialog 2 is shown last.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162595ShowTrackInfoRunnable implements Runnable {

	final Audio162595 outer;
	final AudioItem audioItem;

	Audio162595ShowTrackInfoRunnable(Audio162595 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3); 
		outer.metadataTask = null;
		outer.pendingTrackItem = null; 
		outer.trackInfoTitle = audioItem.title; 
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// The scroll position resets before showDialog(2).
		outer.trackInfoScrollY = 0; 
		outer.showingTrackInfo = true; 
		outer.showDialog(2);
	}
}
