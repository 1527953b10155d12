/*
 * Callback that removes dialog 3, clears the running task, fills the activity's track-info fields
 * from the TrackInfo and shows dialog 2. The title and URL always come from the AudioItem, not
 * from the result.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133001TrackInfoListener implements TrackInfoListener {
		
		final Audio133001 audio;
		final AudioItem item;
		
		Audio133001TrackInfoListener(Audio133001 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo ti) {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.infoTitle = this.item.title;
			// A null result leaves artist, album and year empty, matching
			// Audio133001ShowTrackRunnable.
			if (ti != null) {
				this.audio.infoArtist = ti.artist;
				this.audio.infoAlbum = ti.album;
				this.audio.infoYear = ti.year;
			} else {
				this.audio.infoArtist = "";
				this.audio.infoAlbum = "";
				this.audio.infoYear = "";
			}
			this.audio.infoComment = "";
			this.audio.infoUrl = this.item.url;
			this.audio.trackInfoScrollY = 0;
			this.audio.trackInfoReady = true;
			this.audio.pendingTrackItem = null;
			this.audio.showDialog(2);
		}
	}
