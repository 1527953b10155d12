package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015$16 implements MetadataFetchTask.DownloadListener {
    final Audio133015 this$0;
    final AudioItem val$a;

    Audio133015$16(Audio133015 audio133015, AudioItem audioitem) {
        this.this$0 = audio133015;
        this.val$a = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$a, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 keep the message text in lastBadHtml. Any other code is
        // dropped without effect.
        switch (i) {
            case -1: 
            case -3: 
                this.this$0.lastBadHtml = s;
                break;
        }
    }
}
