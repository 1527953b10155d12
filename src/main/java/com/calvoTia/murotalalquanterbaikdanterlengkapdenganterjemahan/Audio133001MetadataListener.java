package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133001MetadataListener implements MetadataFetchTask.DownloadListener {
		
		final Audio133001 audio;
		final AudioItem item;
		
		Audio133001MetadataListener(Audio133001 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata data) {
			this.audio.applyTrackMetadata(this.item, data);
		}

		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 record the URL as the last failed one. Every other code is
			// ignored.
			switch (code) {
				case -3:
				case -1:
					this.audio.lastFailedMetadataUrl = url;
					break;
				default:
					break;
			}
		}
	}
