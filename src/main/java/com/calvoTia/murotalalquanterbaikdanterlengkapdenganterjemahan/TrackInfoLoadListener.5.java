package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio163073 outer;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTimers();
		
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
		
		outer.clearNowPlaying();
		outer.showingTrackInfo = true;
		outer.setupNowPlaying();
		outer.showDialog(2);
	}

}
