/*
 * Writes a TrackInfo result for one audio item into Audio163073's track-info fields, then shows
 * dialog 2 after removing dialog 3. With a null info, artist, album and year become empty strings
 * instead of keeping earlier values.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163073TrackInfoLoadListener implements TrackInfoListener {
	final Audio163073 outer;
	final AudioItem item;
	
	Audio163073TrackInfoLoadListener(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		
		outer.trackInfoTitle = item.title;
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
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

}
