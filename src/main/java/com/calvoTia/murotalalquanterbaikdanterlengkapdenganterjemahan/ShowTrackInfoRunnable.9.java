package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio163073 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTimers();
		outer.setupNowPlaying();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.clearNowPlaying();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
