package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133010TrackInfoListener implements TrackInfoListener {
	final Audio133010 outer;
    final AudioItem item;
    Audio133010TrackInfoListener(Audio133010 screen, AudioItem item) {
		outer = screen;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		/* Close the progress dialog and show the track info dialog. */

		outer.removeDialog(3);

		// A null info leaves artist, album and year empty, so no value from a previous track shows.
		outer.trackInfoTask = null;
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
		outer.infoScrollY = 0;

		// The flag is set and the pending item cleared before showDialog(2), which displays it.
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
