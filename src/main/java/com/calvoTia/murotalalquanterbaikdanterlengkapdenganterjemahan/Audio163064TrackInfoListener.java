/*
 * Applies a track-info lookup to an Audio163064 screen: it closes dialog 3, clears trackInfoTask,
 * fills the title from the item and tags from the TrackInfo (empty strings when null), empties
 * shoutcast in both branches, puts the item's URL in the description field, resets the scroll,
 * clears gettingTrackInfo and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163064TrackInfoListener implements TrackInfoListener {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064TrackInfoListener(Audio163064 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
			outer.trackInfoShoutcast = "";
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
		}
			outer.trackInfoDescription = item.url;
			outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog(2);
		return;
	}
}
