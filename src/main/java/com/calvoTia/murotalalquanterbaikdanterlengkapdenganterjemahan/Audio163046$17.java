package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            TrackInfoListener, AudioItem, TrackInfo, Audio163046

final class Audio163046$17
    implements TrackInfoListener {

    final AudioItem val$ai;
    final Audio163046 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are cleared and refilled before
        // updateTrackInfoViews runs.
        this$0.removeDialog(3);
        this$0.clearTrackInfoFields();
        this$0.trackInfoTitle = val$ai.title;
        // With no track info, artist, album and year are shown blank rather than left at their
        // previous values.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoState();
        this$0.showDialog(2);
    }

    Audio163046$17(Audio163046 audio163046, AudioItem audioitem) {
        this$0 = audio163046;
        val$ai = audioitem;
    }
}
