package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163071$16 implements MetadataFetchTask.DownloadListener {
    final Audio163071 this$0;
    final AudioItem val$item;

    Audio163071$16(Audio163071 audio163071, AudioItem audioitem) {
        this$0 = audio163071;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        this$0.onTrackInfoLoaded(val$item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml. Any other code is dropped,
        // and the previous message stays.
        switch (code) {
            case -3:
            case -1:
                this$0.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
