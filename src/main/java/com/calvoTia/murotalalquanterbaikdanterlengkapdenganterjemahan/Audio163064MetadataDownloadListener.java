package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Sends loaded metadata to the outer screen. Only error codes -3 and -1 record the message; all
 * other codes are ignored.
 */
final class Audio163064MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064MetadataDownloadListener(Audio163064 audio163064, AudioItem audioitem) {
		outer = audio163064;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
