package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163066TrackInfoListener implements TrackInfoListener {
	final Audio163066 outer;
	final AudioItem audioItem;
	
	Audio163066TrackInfoListener(Audio163066 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and dialog 2 is shown only after the fields are set, so the dialog
		// shows the new strings. A null info leaves artist, album and year empty.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = audioItem.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
