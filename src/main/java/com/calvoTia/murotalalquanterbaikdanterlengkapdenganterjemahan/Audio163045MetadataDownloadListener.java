/*
 * Connects a MetadataFetchTask to an Audio163045 activity for one fixed AudioItem, so each
 * callback can pair its result with the item that started the fetch.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * ERROR_HTTP and ERROR_BAD_PAGE keep the returned text in lastBadHtml; all other codes are ignored.
 */
final class Audio163045MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio163045		audio;

    final AudioItem			item;
    
    Audio163045MetadataDownloadListener(Audio163045 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
		// The item comes from construction, not from the metadata.
		audio.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			// The url argument itself is what gets stored.
			audio.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
};
