package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata download result for one track, kept in track.
 */
final class Audio162573MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioItem track;

    Audio162573MetadataDownloadListener(Audio162573 audio, AudioItem audioitem) {
        super();
        owner = audio;
        track = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata rst) {
        // Passes the owner, the track and the result on.
        owner.showTrackInfo(track, rst);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML on the owner. Other codes are ignored.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }

    final Audio162573 owner;
}
