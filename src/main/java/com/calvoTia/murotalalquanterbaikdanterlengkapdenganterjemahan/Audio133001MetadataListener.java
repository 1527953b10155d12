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
			// Only ERROR_HTTP and ERROR_BAD_PAGE record the URL as the last failed one. Every other code is
			// ignored.
			switch (code) {
				case MetadataFetchTask.ERROR_HTTP:
				case MetadataFetchTask.ERROR_BAD_PAGE:
					this.audio.lastFailedMetadataUrl = url;
					break;
				default:
					break;
			}
		}
	}
