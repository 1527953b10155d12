package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163077MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163077 owner;
	final AudioItem item;
	Audio163077MetadataDownloadListener(Audio163077 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfoAsync(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		default:
			break;
		}
	}
}
