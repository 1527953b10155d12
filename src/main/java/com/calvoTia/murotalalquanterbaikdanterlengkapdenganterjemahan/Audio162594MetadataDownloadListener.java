package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162594MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio162594 audio;

    final AudioItem audioItem;

    Audio162594MetadataDownloadListener(Audio162594 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Passes the downloaded metadata on together with the item it was requested for.
        audio.showTrackInfo(audioItem, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBad7Html; every other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Keep the response that could not be used
                audio.lastBad7Html = url;
                break;

            default:
                break;
        }
    }
}
