/*
 * Relays a MetadataFetchTask outcome to the Audio162618 activity: loaded metadata goes with the
 * remembered item to showTrackInfo, and an error may record a URL on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio162618 activity;
	private final AudioItem audioItem;
	
	Audio162618MetadataDownloadListener(Audio162618 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		activity.showTrackInfo(
			audioItem, metadata);
	}
	
	// Error callback.
	@Override
	public final void onError(final String url, final int code)
	{
		// Only ERROR_HTTP and ERROR_BAD_PAGE store the error HTML. Any other code is ignored.
		switch (code)
		{
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			// The value kept is the url argument; this is the last case, so no break is needed.
			activity.lastErrorHtml = url;
		}
	}
}
