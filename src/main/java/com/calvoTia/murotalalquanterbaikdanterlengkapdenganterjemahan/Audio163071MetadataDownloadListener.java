package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163071MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163071 activity;
    final AudioItem item;

    Audio163071MetadataDownloadListener(Audio163071 audio163071, AudioItem audioitem) {
        activity = audio163071;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        activity.onTrackInfoLoaded(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml. Any other code is dropped,
        // and the previous message stays.
        switch (code) {
            case -3:
            case -1:
                activity.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
