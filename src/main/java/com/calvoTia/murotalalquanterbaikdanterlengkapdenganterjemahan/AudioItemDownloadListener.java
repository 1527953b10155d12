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
	public final void onError(String resource, int error) {
        // Only error codes -3 and -1 record the failing resource on the activity. Every other code
        // is ignored.
        switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = resource;
			break;
		default:
			break;
		}
	}
	
	private final Audio162611 activity;
	private final AudioItem item;
}
