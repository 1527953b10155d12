/*
 * Fills the outer Audio133008's track-info fields for one audio item from the received info,
 * clears the pending task and item, then replaces dialog 3 with dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133008TrackInfoListener implements TrackInfoListener {

	Audio133008TrackInfoListener(Audio133008 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio133008 outer;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year set to empty strings.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog(2);
	}
	
}
