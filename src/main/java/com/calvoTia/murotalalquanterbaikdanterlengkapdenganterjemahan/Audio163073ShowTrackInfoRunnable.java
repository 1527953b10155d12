/*
 * Shows Audio163073's dialog 2 for an item without a TrackInfo, clearing metadataTask and
 * pendingTrackInfoItem first. Only title and description come from the item, and the other text
 * fields become empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163073ShowTrackInfoRunnable implements Runnable {
	final Audio163073 outer;
	final AudioItem item;
	
	Audio163073ShowTrackInfoRunnable(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackInfoItem = null;
		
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
