package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata download result for one item on behalf of audio.
 */
final class Audio162628MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162628 audio;
    final AudioItem item;

    Audio162628MetadataDownloadListener(Audio162628 audio162628, AudioItem audioitem) {
        this.audio = audio162628;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; every other code is
        // ignored.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
