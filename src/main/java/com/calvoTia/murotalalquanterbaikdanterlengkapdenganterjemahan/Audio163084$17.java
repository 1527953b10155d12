package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163084$17 implements TrackInfoListener {
	final Audio163084 outer;
	final AudioItem item;
	
	Audio163084$17(final Audio163084 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown below.
		outer.removeDialog(3);
		outer.hideMetadataUnavailableDialog();
		outer.trackInfoTitle = item.title;
		
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// linger.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoMessage();
		outer.showingTrackInfo = true;
		outer.initTrackInfoPopup();
		outer.showDialog(2);
		
	}

}
