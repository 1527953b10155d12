package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Bound to one AudioItem; metadata downloaded for it is handed to the owner together with that
 * item.
 */
final class Audio162590MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162590 owner;
    final AudioItem item;

    Audio162590MetadataDownloadListener (final Audio162590 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -1 and -3 store the url in lastSeenString; every other code is ignored.
        switch (code) {
            case -1:
            case -3:
                owner.lastSeenString = url;
                break;
        }
    }
}
