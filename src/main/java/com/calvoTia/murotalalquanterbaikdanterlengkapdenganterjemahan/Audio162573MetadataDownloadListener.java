/*
 * Listener for one metadata fetch on behalf of Audio162573. Loaded metadata goes, together with
 * the bound track, to showTrackInfo. An HTTP or bad-page error leaves the url in
 * owner.lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162573MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioItem track;

    Audio162573MetadataDownloadListener(Audio162573 audio, AudioItem item) {
        super();
        owner = audio;
        track = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url on the owner. Other codes are ignored.
        switch (errorCode) {
        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_PAGE:
            owner.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    /**
     * Declared after the methods, but final and assigned in the constructor, so it is set before
     * either callback can run.
     */
    final Audio162573 owner;
}
