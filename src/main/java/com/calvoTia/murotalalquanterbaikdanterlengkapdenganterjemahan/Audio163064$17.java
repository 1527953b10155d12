package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163064$17 implements TrackInfoListener {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064$17(Audio163064 audio163064, AudioItem audioitem) {
		outer = audio163064;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo still opens the dialog,
		// with only title and location filled in.
		outer.removeDialog(3);
		Audio163064.access$5100(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
			outer.infoComment = "";
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
		}
			outer.infoLocation = item.location;
			Audio163064.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio163064.access$5300(outer);
		outer.showDialog(2);
		return;
	}
}
