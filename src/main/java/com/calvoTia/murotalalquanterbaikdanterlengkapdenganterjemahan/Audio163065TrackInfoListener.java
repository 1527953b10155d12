/*
 * Copies a track info lookup result for one AudioItem into the Audio163065 owner's shared
 * trackInfo fields. It first removes dialog 3 and clears the owner's task, then clears
 * pendingTrackItem and shows dialog 2 last, once every field is set.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

	final class Audio163065TrackInfoListener
			implements TrackInfoListener {

		Audio163065TrackInfoListener(Audio163065 audio, AudioItem audioItem) {
			super();
			outer = audio;
			item = audioItem;
		}
		final Audio163065 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			outer.trackInfoTitle = item.title;
			// A null info blanks artist, album and year, so values from an earlier track never
			// show.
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
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingTrackItem = null;
			outer.showDialog(2);
		}
	}
