package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the same dialog as Audio163071$17 without any TrackInfo. Artist, album, year and shoutcast
 * are blanked, and only title and description come from val$item.
 */
final class Audio163071$18 implements Runnable {
    final Audio163071 this$0;
    final AudioItem val$item;

    Audio163071$18(Audio163071 audio163071, AudioItem audioitem) {
        this$0 = audio163071;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
