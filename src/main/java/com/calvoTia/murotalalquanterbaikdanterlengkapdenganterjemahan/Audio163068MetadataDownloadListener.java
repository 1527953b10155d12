package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the results of a metadata download for an audio item.
 */
final class Audio163068MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	/** The associated owner instance. */
	private final Audio163068 owner;
	/** The playlist item. */
	final private AudioItem item;

	/**
	 * @param owner The Audio163068 owner.
	 * @param item The audio item.
	 */
	Audio163068MetadataDownloadListener(Audio163068 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} 

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Passes along the item this listener was created for, not the owner's current item.
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the url for ERROR_HTTP and ERROR_BAD_PAGE.
		switch (errorCode) {
			// Only ERROR_HTTP and ERROR_BAD_PAGE store the url; any other code leaves lastBadHtml with its
			// earlier value.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				this.owner.lastBadHtml = url;
				break;

			default:
				break;
		}
	}
}
