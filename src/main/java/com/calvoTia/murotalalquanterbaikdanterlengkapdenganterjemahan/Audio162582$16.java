package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener tied to one Audio162582 and one AudioItem. Metadata is forwarded together with that
 * item.
 */
final class Audio162582$16 implements MetadataFetchTask.DownloadListener {

    final Audio162582 this$0;
    final AudioItem val$a;

    Audio162582$16(Audio162582 audio162582, AudioItem audioitem) {
        this$0 = audio162582;
        val$a = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this$0.showTrackInfo(val$a, trackMetadata);
    }

    @Override
    public final void onError(String s, int j) {
        // Only codes -3 and -1 store the page text in lastBad7Html; every other code leaves it
        // unchanged.
        switch (j) {
            case -3:
            case -1:
                this$0.lastBad7Html = s;
                break;
            default:
                break;
        }
    }
}
