package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class MetadataListener implements MetadataTask.DownloadListener {
	final Audio162624 audio;
	final AudioItem item;
	
	MetadataListener(Audio162624 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio162624.access$3100(audio, item, metadata);
	}

	/**
	 * Only results -3 and -1 keep the returned HTML in lastHtml. Other codes leave it unchanged.
	 */
	@Override
	public final void onDownloadResult(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}

}
