/*
 * Receives a metadata fetch result for Audio162566. On success it calls showTrackInfo with the
 * bound item. An ERROR_BAD_PAGE or ERROR_HTTP failure stores the url in lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162566MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
final Audio162566 activity;
final AudioItem item;

    Audio162566MetadataDownloadListener(Audio162566 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Case -1 falls through to default. Only ERROR_BAD_PAGE and ERROR_HTTP store url in lastHtml; all other
        // codes are ignored.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_PAGE:
        	// After this assignment control falls into default and returns, so this case ends the
        	// same way as the ERROR_HTTP case.
        	this.activity.lastHtml = url;
        default:
            return;

        case MetadataFetchTask.ERROR_HTTP:
        	this.activity.lastHtml = url;
            break;
        }
    }
}
