/*
 * Routes the result of one metadata download back to an Audio162541 activity for the item given at
 * construction. Loaded metadata goes to showTrackInfo together with that item. A qualifying error
 * overwrites lastHtml with the url, so only the most recent failing url is kept.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162541MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    Audio162541MetadataDownloadListener(Audio162541 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
    	// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastHtml. Every other code is ignored.
    	switch (code) {
    	case MetadataFetchTask.ERROR_HTTP : // Fall through
    	case MetadataFetchTask.ERROR_BAD_PAGE :
    		activity.lastHtml = url;
    		break;

    	default:
    		break;
    	}
    }

    final Audio162541 activity;
    final AudioItem audioItem;
}
