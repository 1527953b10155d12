package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162622MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162622 owner;
	final AudioItem	item;

	@Override
	public final void onError(String md5, int statusCode) {
		// Only codes -3 and -1 store the md5 in lastFailedHtml. Every other status code is
		// ignored.
		switch (statusCode) {
			case -3:
			case -1:
			{
				owner.lastFailedHtml = md5;
				break;
			}
			default:
				break;
		}
	}

	Audio162622MetadataDownloadListener(Audio162622 paramAudio162622, AudioItem paramAudioItem) {
		this.owner = paramAudio162622;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata result) {
		owner.showTrackMetadata(item, result);
	}
}
