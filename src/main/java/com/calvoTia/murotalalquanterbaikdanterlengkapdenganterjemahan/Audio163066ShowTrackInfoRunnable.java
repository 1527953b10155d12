/*
 * Fills the Audio163066 owner's trackInfo fields from the item's own title and description only.
 * It blanks artist, album, year and shoutcast, clears the task and pending item, and swaps dialog
 * 3 for dialog 2; being a Runnable, it can be posted to a handler.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163066ShowTrackInfoRunnable implements Runnable {
	final Audio163066 outer;
	final AudioItem audioItem;
	
	Audio163066ShowTrackInfoRunnable(Audio163066 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
