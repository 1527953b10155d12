package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163080MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163080 owner;
	final AudioItem item;
	Audio163080MetadataDownloadListener(final Audio163080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(final TrackMetadata tm) {
		owner.showTrackInfo(item, tm);
	}
	@Override
	public final void onError(String html, int responseCode) {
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
