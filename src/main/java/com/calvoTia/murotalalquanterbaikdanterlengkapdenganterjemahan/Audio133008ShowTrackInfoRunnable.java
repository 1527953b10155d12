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
		outer.hideTrackInfo();
		// Unlike the listener, this prepares the dialog before the fields are filled; only the
		// title and description are available here.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
