/*
 * Opens dialog 2 for one item without any lookup result. It removes dialog 3, drops the task and
 * pending item, and fills the fields with the item's title and description, leaving artist, album
 * and year empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133010ShowTrackInfoRunnable implements Runnable {
	final Audio133010 outer;
    final AudioItem item;
    Audio133010ShowTrackInfoRunnable(Audio133010 screen, AudioItem item) {
		outer = screen;
        this.item = item;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.infoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
