package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162587MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162587 owner;
	final AudioItem item;

	Audio162587MetadataDownloadListener(Audio162587 paramAudio162587, AudioItem paramAudioItem) {
		owner = paramAudio162587;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
		owner.showTrackInfo(item, paramTrackMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the message as lastStatusHtml. All other codes are ignored.
		switch (code) {
		default:
			break;
		case -1:
		case -3:
			owner.lastStatusHtml = url;
		}
	}
}
