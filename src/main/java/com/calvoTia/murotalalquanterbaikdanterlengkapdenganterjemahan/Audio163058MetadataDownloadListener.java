/*
 * Passes a loaded result to showTrackInfo together with the bound item. For HTTP and bad-page
 * errors it keeps the url in lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener bound to one item on one Audio163058.
 */
final class Audio163058MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163058 audio;
    final AudioItem item;

    Audio163058MetadataDownloadListener(Audio163058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // There is no default branch, so other error codes leave lastBadHtml untouched.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastBadHtml = url;
                break;
        }
    }
}
