/*
 * Carries the outcome of one metadata fetch back to an Audio133015 activity for the single item it
 * was built with. Loaded metadata goes to showTrackInfo together with that item. A qualifying
 * error overwrites lastBadHtml with the failing url, so only the most recent one is kept.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133015 activity;
    final AudioItem item;

    Audio133015MetadataDownloadListener(Audio133015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastBadHtml. Any other code is
        // dropped without effect.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_PAGE: 
            case MetadataFetchTask.ERROR_HTTP: 
                this.activity.lastBadHtml = url;
                break;
        }
    }
}
