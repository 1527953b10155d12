package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * This download listener is bound to one item, and metadata is shown for that item.
 */
final class Audio162566MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
final Audio162566 activity;
final AudioItem item;

    Audio162566MetadataDownloadListener(Audio162566 audio162566, AudioItem audioitem)
    {
        this.activity = audio162566;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Case -1 falls through to default. Only codes -1 and -3 store s in lastHtml; all other
        // codes are ignored.
        switch(i)
        {
        case -1:
        	this.activity.lastHtml = s;
        default:
            return;

        case -3:
        	this.activity.lastHtml = s;
            break;
        }
    }
}
