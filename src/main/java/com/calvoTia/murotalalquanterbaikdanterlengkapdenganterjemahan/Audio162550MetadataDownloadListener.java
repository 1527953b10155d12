package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// applies downloaded metadata to an audio item and keeps the page of failed downloads
final class Audio162550MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio162550 outer;

	final AudioItem audioItem;

	Audio162550MetadataDownloadListener(final Audio162550 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		// Passes on the item this listener was created for, together with the metadata.
		this.outer.showTrackInfo(this.audioItem, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode)
	{
		// only ERROR_HTTP and ERROR_BAD_PAGE keep the url
		switch (errorCode)
		{
			// Any other code leaves lastBadHtml as it is, so it holds the url from the last -3 or
			// -1 failure.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				this.outer.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
