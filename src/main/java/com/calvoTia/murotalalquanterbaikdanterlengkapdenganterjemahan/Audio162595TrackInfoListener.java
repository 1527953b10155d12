/*
 * Copies a finished track info lookup onto the owner's fields for one item and opens dialog 2.
 * Artist, album and year come from the result. Title and description always come from the stored
 * item, and the stream field is always blanked.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162595TrackInfoListener implements TrackInfoListener {

	final Audio162595 outer;
	final AudioItem audioItem;

	Audio162595TrackInfoListener(Audio162595 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and its task cleared before the fields are refilled.
		outer.removeDialog(3); 
		outer.metadataTask = null; 

		outer.trackInfoTitle = audioItem.title; 

		// A null result leaves the three fields as empty strings, not null.
		if( info != null ) { 
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = audioItem.description;

		outer.trackInfoScrollY = 0; 
		outer.showingTrackInfo = true; 
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
