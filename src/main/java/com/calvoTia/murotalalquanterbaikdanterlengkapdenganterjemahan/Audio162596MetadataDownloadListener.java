/*
 * Routes the result of a metadata fetch for one item back to its screen. On success, the item and
 * the metadata go to showTrackInfo. An error may record the failed url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162596MetadataDownloadListener
implements MetadataFetchTask.DownloadListener
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596MetadataDownloadListener(Audio162596 screen, AudioItem audioItem)
    {
        outer = screen;
        item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep their message in lastBadHtml. Every other
        // code is ignored.
        switch (code)
        {
        // The default branch is written first, but it runs only when neither case label matches,
        // because Java matches cases by value and not by position.
        default:
            return;

        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_PAGE:
            outer.lastBadHtml = url;
            break;
        }
    }
}
