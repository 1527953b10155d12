package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082$16 implements MetadataFetchTask.DownloadListener {
    final Audio163082 this$0;
    final AudioItem val$item;

    Audio163082$16(Audio163082 audio163082, AudioItem audioItem) {
        this.this$0 = audio163082;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The item and its loaded metadata are handed back to the activity.
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message as lastBad7Html. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = str;
                return;
            default:
                return;
        }
    }
}
