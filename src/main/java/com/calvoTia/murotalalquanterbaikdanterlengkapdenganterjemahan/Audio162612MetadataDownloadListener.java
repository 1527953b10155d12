/*
 * Delivers a metadata fetch result for one item to its owner. Loaded metadata goes to
 * showTrackInfo with that item, and a failing url may be kept in lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162612MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener
{
    final Audio162612 audio;
    final AudioItem item;

 
    Audio162612MetadataDownloadListener(Audio162612 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep their url. Any other status code is ignored.
        if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_BAD_PAGE)
        {
            // Each later error with one of these codes overwrites the stored url, so only the most
            // recent one is kept.
            audio.lastBadHtml = url;
        }
    }
}
