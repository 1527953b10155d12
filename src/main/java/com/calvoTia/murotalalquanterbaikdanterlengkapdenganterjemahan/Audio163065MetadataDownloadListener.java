/*
 * Forwards the outcome of one metadata download to the Audio163065 owner. A loaded result goes to
 * handleStreamData together with the AudioItem the listener was built for, so the owner knows
 * which row it belongs to. An error only records the failing url on the owner.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

	final class Audio163065MetadataDownloadListener
			implements MetadataFetchTask.DownloadListener {

		Audio163065MetadataDownloadListener(Audio163065 audio, AudioItem audioItem) {
			super();
			outer = audio;
			item = audioItem;
		}
		final Audio163065 outer;
		final AudioItem item;

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			outer.handleStreamData(item, metadata);
		}

		@Override
		public final void onError(String url, int code) {
			// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastStatusHtml; every other code is
			// ignored.
			switch (code) {
			default:
				break;
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
				outer.lastStatusHtml = url;
				break;

			}
		}
	}
