package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162563$16 implements MetadataTask.DownloadListener {
	final Audio162563 audio;
	final AudioItem item;

	Audio162563$16(Audio162563 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		Audio162563.access$3100(audio, item, data);
	}

	@Override
	public final void onDownloadError(String html, int statusCode) {
		// Only codes -1 and -3 keep the returned HTML in lastErrorHtml. Other codes are ignored.
		switch (statusCode) {
			case -1:
			case -3:
				audio.lastErrorHtml = html;
				break;
			default:
		}
	}
}
