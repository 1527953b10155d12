package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162561MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162561 audio;
    final AudioItem item;

    Audio162561MetadataDownloadListener(Audio162561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Forwards the loaded metadata together with the item captured at construction.
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the url in lastBadHtml; all other codes are
        // ignored.
        switch (errorCode) {
            case -3: 
            case -1: 
            {
                audio.lastBadHtml = url;
                break;
            }
        }
    }
}
