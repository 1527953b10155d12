/*
 * Opens dialog 2 using only the item's title and description, after closing dialog 3 and clearing
 * trackInfoTask and pendingTrackItem; artist, album, year and shoutcast become empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163084ShowTrackInfoRunnable implements Runnable {
	final Audio163084 outer;
	final AudioItem item;
	
	Audio163084ShowTrackInfoRunnable(final Audio163084 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
