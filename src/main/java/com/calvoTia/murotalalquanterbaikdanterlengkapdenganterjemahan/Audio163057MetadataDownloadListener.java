package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Keeps the owner and the item so metadata callbacks can be routed back to them.
 */
final class Audio163057MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final AudioItem item;
    final Audio163057 owner;

    Audio163057MetadataDownloadListener(Audio163057 audio163057, AudioItem audioitem) {
        owner = audio163057;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showStreamInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the response text; all other codes are ignored.
        switch( i ) {
            case -3:
            case -1:
                owner.lastHtml = s;
                break;
        }
    }
}
