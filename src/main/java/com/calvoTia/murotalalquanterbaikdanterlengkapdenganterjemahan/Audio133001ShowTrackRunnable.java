/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and URL. It removes dialog 3,
 * clears the running task and pending item, blanks artist, album, year and comment, resets the
 * scroll, and marks the info ready before showing the dialog.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133001ShowTrackRunnable implements Runnable {
		
		final Audio133001 audio;
		final AudioItem item;
		
		Audio133001ShowTrackRunnable(Audio133001 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.pendingTrackItem = null;
			this.audio.infoTitle = this.item.title;
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
			this.audio.infoComment = "";
			this.audio.infoUrl = this.item.url;
			this.audio.trackInfoScrollY = 0;
			this.audio.trackInfoReady = true;
			this.audio.showDialog(2);
		}
	}
