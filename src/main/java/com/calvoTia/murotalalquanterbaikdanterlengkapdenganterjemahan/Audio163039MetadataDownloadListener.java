package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163039MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163039 outer;
    final AudioItem item;

    Audio163039MetadataDownloadListener(Audio163039 audio163039,
                   AudioItem audioitem) {
        outer = audio163039;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        // Hands the metadata and the item it was fetched for to the outer instance.
        outer.showShoutcastTrackInfo(item, track);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastErrorPage. Any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastErrorPage = s;
                break;

            default:
                break;
        }
    }
}
