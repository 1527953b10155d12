package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata on to the owner through access$3100.
 */
final class Audio162604$16 implements MetadataFetchTask.DownloadListener {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604$16(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(final TrackMetadata metadata) {
		Audio162604.access$3100(this.owner, this.item, metadata);
	}

	@Override
	public final void onDownloadError(final String downloadURL, final int responseCode) {
		// Only codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
		switch (responseCode) {

		case -3:
			this.owner.lastFailedUrl = downloadURL;
			break;

		case -1:
			this.owner.lastFailedUrl = downloadURL;
			break;
		}
	}
}
