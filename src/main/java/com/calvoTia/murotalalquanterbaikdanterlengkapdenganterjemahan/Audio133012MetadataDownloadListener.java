/*
 * Routes a metadata fetch for one item back to the activity. A loaded result goes to showTrackInfo
 * together with the item bound at construction, and a failure never opens anything and at most
 * records the url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133012MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133012 audio;
    final AudioItem item;
    
    Audio133012MetadataDownloadListener(final Audio133012 main, final AudioItem item) {
        this.audio = main;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml. Other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Overwrites any earlier url, so only the latest failing one stays.
                this.audio.lastBadHtml = url;
                break;
        }
    }
}
