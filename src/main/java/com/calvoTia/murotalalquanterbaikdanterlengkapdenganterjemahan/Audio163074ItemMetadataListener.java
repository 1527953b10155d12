package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener for track metadata downloads started by Audio163074
 */
final class Audio163074ItemMetadataListener implements MetadataFetchTask.DownloadListener
{
	final Audio163074 activity;
	
	final AudioItem item;
	
	Audio163074ItemMetadataListener(Audio163074 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// ERROR_HTTP and ERROR_BAD_PAGE fall through to the same branch and keep the HTML as lastBadHtml. Other
		// codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			activity.lastBadHtml = url;
		}
	}
}
