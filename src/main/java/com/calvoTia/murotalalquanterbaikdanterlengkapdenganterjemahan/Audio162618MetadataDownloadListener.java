package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio162618 activity;
	private final AudioItem audioItem;
	
	Audio162618MetadataDownloadListener(Audio162618 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		// This passes the item captured when the listener was created, not whichever item is
		// current when metadata arrives.
		activity.showTrackInfo(
			audioItem, metadata);
	}
	
	// Error callback.
	@Override
	public final void onError(final String errorHtml, final int code)
	{
		// Only codes -3 and -1 store the error HTML. Any other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			activity.lastErrorHtml = errorHtml;
		}
	}
}
