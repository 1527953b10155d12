/*
 * Relays a metadata fetch for one AudioItem to Audio162579: a loaded result is handed with the
 * item to showTrackInfoDialog, and errors are handled in onError.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162579MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio162579 audio;
    final AudioItem item;

    Audio162579MetadataDownloadListener(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        // The item stored by the constructor is passed along, so the result is always paired with
        // the item given to this listener.
        this.audio.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url on the activity. Every other code is
        // ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastTrackInfoHtml = url;
                break;
            default:
                break;
        }
    }
}
