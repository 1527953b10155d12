package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162603MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162603 audio;
    final AudioItem item;

    Audio162603MetadataDownloadListener(Audio162603 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // The url is kept only for codes -3 and -1. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:

                audio.lastErrorHtml = url;
                break;

        }
    }
}
