package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands downloaded metadata for audioItem back to Audio163042.
 */
final class Audio163042MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	Audio163042MetadataDownloadListener(Audio163042 audio, AudioItem audioItem) {
		audio163042 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata track_metadata) {
		audio163042.showTrackInfo(audioItem, track_metadata);
	}

	@Override
	public final void onError(String filename, int status) {
		// Only statuses -3 and -1 record the filename in lastBadHtml; other codes are ignored.
		switch (status) {
		case -3:
		case -1:
			audio163042.lastBadHtml = filename;
			break;

		default:
			break;
		}
	}

	private final Audio163042 audio163042;
	private final AudioItem audioItem;
}
