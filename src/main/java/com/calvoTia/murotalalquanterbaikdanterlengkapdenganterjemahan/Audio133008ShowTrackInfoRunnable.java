package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
* Shows limited track info based only on the audio item itself.
*/	
final class Audio133008ShowTrackInfoRunnable implements Runnable {

	Audio133008ShowTrackInfoRunnable(Audio133008 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio133008 outer;
	final AudioItem item;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// Unlike the listener, this clears the pending item before the fields are filled; only the
		// title and description are available here.
		outer.gettingTrackInfo = null;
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
