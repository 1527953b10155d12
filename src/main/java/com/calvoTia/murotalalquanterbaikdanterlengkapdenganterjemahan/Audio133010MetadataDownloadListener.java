package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Metadata callback for one track. Results go to the outer activity.
 */
final class Audio133010MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio133010 outer;
    final AudioItem item;
    Audio133010MetadataDownloadListener(Audio133010 screen, AudioItem item) {
		outer = screen;
        this.item = item;
    }

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		/* Show track info from metadata. */
		
		outer.showTrackInfoDialog(item, metadata);
	}
	
	/**
	 * Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastErrorHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String url, int error) {		
		switch (error) {
			case MetadataFetchTask.ERROR_HTTP:			// Fall through.
			case MetadataFetchTask.ERROR_BAD_PAGE:
				outer.lastErrorHtml = url;
				break;
			default:
				break;
			}
		}
}
