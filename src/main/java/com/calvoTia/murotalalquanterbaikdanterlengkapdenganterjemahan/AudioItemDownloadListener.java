package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** DownloadListener implementation bound to an AudioItem. */
final class AudioItemDownloadListener
implements MetadataFetchTask.DownloadListener {

	AudioItemDownloadListener(Audio162611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}
    
	@Override
	public final void onError(String url, int error) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE record the failing url on the activity. Every other code
        // is ignored.
        switch (error) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
	
	private final Audio162611 activity;
	private final AudioItem item;
}
