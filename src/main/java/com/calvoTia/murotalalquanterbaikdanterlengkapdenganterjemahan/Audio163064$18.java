package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163064$18 implements Runnable {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064$18(Audio163064 audio163064, AudioItem audioitem) {
		outer = audio163064;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that fills only title and location, blanks the other fields, and still shows
		// dialog 2.
		outer.removeDialog(3);
		Audio163064.access$5100(outer);
		Audio163064.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio163064.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
