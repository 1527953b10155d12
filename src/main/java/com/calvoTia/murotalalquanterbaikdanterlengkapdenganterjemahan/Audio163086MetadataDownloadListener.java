/*
 * Relays a metadata fetch for one audio item back to Audio163086. Loaded metadata goes with the
 * item to showTrackInfo, and an HTTP or bad page error records the failing url in lastLoadedHtml.
 * Each listener is bound to the single item passed to its constructor, so every request builds its
 * own.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163086MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio163086 activity;
    final AudioItem audioItem;
    
    Audio163086MetadataDownloadListener(final Audio163086 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the error HTML on the activity. Any other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastLoadedHtml = url;
                break;
        }
    }
}
