/*
 * Posted to show an AudioItem's info on an Audio163064 screen without tags: it closes dialog 3,
 * clears trackInfoTask and gettingTrackInfo, sets the title, blanks the tag fields, resets the
 * scroll and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163064ShowTrackInfoRunnable implements Runnable {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064ShowTrackInfoRunnable(Audio163064 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		// The description field takes the item's URL, not its description.
		outer.trackInfoDescription = item.url;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
