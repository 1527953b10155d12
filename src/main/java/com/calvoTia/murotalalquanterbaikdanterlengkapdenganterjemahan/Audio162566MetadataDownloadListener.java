package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * This download listener is bound to one item, and metadata is shown for that item.
 */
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
        // Case -1 falls through to default. Only codes -1 and -3 store url in lastHtml; all other
        // codes are ignored.
        switch(code)
        {
        case -1:
        	this.activity.lastHtml = url;
        default:
            return;

        case -3:
        	this.activity.lastHtml = url;
            break;
        }
    }
}
