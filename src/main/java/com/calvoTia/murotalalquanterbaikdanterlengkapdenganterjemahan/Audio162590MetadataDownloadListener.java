/*
 * Relays a metadata fetch for one AudioItem to Audio162590: a loaded result goes with that item to
 * showTrackInfo, and onError keeps the url for two error codes in lastSeenString.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162590MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162590 owner;
    final AudioItem item;

    Audio162590MetadataDownloadListener (final Audio162590 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // The item stored by the constructor is the one passed on, pairing the result with it.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP store the url in lastSeenString; every other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_HTTP:
                owner.lastSeenString = url;
                break;
        }
    }
}
