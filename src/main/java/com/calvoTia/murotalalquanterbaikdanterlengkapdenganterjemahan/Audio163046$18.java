package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            AudioItem, Audio163046

final class Audio163046$18
    implements Runnable {

    final AudioItem val$ai;
    final Audio163046 this$0;

    @Override
    public final void run() {
        // Same sequence as the track-info listener, but only the item's title and description are
        // filled in. Artist, album, year and shoutcast stay blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfoFields();
        this$0.updateTrackInfoState();
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio163046$18(Audio163046 audio163046, AudioItem audioitem) {
        this$0 = audio163046;
        val$ai = audioitem;
    }
}
