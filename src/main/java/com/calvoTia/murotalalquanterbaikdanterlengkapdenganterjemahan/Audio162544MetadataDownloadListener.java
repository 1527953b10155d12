/*
 * Returns the result of one metadata download to an Audio162544 activity for the item it was built
 * with. Loaded metadata is passed with that item to showTrackInfo. On error, only the literal
 * codes -3 and -1 write the received string to lastBad7Html, replacing any earlier value.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162544MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162544 audio;
    final AudioItem item;

Audio162544MetadataDownloadListener (Audio162544 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded (TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError (String html, int code) {
        switch (code) {
        case -3:
        case -1:
            // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url. Other failure codes discard it.
            audio.lastBad7Html = html;
            break;
        default:
            break;
        }
    }
}
