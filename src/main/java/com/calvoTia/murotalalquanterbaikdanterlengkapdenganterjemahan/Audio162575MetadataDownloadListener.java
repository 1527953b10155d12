/*
 * Receives the result of a metadata fetch made for one AudioItem on behalf of an Audio162575
 * activity. A loaded result goes with that item to the activity's showTrackInfoDialog, and an
 * error with status -3 or -1 stores the failing url in the activity's lastBadHtml field.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162575MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio162575 activity;
    final AudioItem item;

    Audio162575MetadataDownloadListener(Audio162575 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml; every other status is ignored.
        switch (code)
        {
        case - 3: 
        case - 1: 
        	activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }
    
}
