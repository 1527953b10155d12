package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class MetadataDownloadListener implements MetadataTask.DownloadListener {
	final Audio163080 owner;
	final AudioItem item;
	MetadataDownloadListener(final Audio163080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloaded(final TrackMetadata tm) {
		owner.showTrackInfo(item, tm);
	}
	@Override
	public final void onFailed(String html, int responseCode) {
		// Only response codes -1 and -3 keep the returned html on the owner; every other failure
		// is ignored.
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
