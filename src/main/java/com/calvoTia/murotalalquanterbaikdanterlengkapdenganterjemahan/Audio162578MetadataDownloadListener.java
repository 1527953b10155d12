/*
 * Relays a metadata fetch for one AudioItem back to Audio162578: a loaded result goes to
 * onGetLyricsComplete with that item, and errors go through onError.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes a stream's metadata for one item back to the activity.
 */
final class Audio162578MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio162578 outer;
    final AudioItem item;

    Audio162578MetadataDownloadListener(Audio162578 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result)
    {
        outer.onGetLyricsComplete(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url in lastHtml; any other code leaves it
        // unchanged.
        switch (code)
        {
        default:
            break;

        case MetadataFetchTask.ERROR_HTTP: 
        case MetadataFetchTask.ERROR_BAD_PAGE: 
            outer.lastHtml = url;
            break;
        }
    }
}
