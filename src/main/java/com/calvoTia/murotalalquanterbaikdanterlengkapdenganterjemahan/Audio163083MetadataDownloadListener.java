/*
 * Passes the result of a metadata fetch for one audio item back to Audio163083. Loaded metadata
 * goes to showTrackInfo together with the item given at construction. A bad page or HTTP error
 * stores the failing url in lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163083MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio163083 outer;
	final AudioItem item;
	
	Audio163083MetadataDownloadListener(Audio163083 audio163083, AudioItem value)
	{
		this.outer = audio163083;
		this.item = value;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackinfo)
	{
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastHtml; other errors are ignored.
		switch(errorCode)
		{
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
			{
				outer.lastHtml = url;
				break;
			}
		}
	}
}
