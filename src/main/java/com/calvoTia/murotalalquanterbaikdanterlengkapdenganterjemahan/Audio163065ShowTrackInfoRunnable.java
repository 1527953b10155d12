/*
 * Runnable that fills the owning Audio163065's track info fields from one AudioItem's title and
 * description alone, then replaces dialog 3 with dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

	final class Audio163065ShowTrackInfoRunnable
			implements Runnable {

		Audio163065ShowTrackInfoRunnable(Audio163065 audio, AudioItem audioItem) {
			super();
			outer = audio;
			item = audioItem;
		}
		final Audio163065 outer;
		final AudioItem item;

		@Override
		public final void run() {
			// The same display path as the TrackInfoListener, but artist, album and year are
			// always blank.
			outer.removeDialog(3);
			// Both the pending task and the pending item are cleared before dialog 2 opens, so no
			// lookup stays recorded once the info is shown.
			outer.trackInfoTask = null;
			outer.pendingTrackItem = null;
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
