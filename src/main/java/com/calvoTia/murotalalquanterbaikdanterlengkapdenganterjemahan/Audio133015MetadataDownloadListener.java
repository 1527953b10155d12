package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133015 activity;
    final AudioItem item;

    Audio133015MetadataDownloadListener(Audio133015 audio133015, AudioItem audioitem) {
        this.activity = audio133015;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 keep the message text in lastBadHtml. Any other code is
        // dropped without effect.
        switch (i) {
            case -1: 
            case -3: 
                this.activity.lastBadHtml = s;
                break;
        }
    }
}
