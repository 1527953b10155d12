/*
 * Metadata callback for one item, with its fields declared after the methods: success passes the
 * item and metadata to activity.applyTrackInfo, and onError may store the url argument in
 * lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162608MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // The item is the one given when the listener was built.
        activity.applyTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_BAD_PAGE and ERROR_HTTP keep the message text in lastBadHtml. Any other error code is
        // dropped.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_PAGE: 
        case MetadataFetchTask.ERROR_HTTP: 
            // Each matching error replaces the previously stored value.
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    final Audio162608 activity;
    final AudioItem item;

    Audio162608MetadataDownloadListener(Audio162608 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
