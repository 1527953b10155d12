package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040$17 implements TrackInfoListener {
    final AudioItem val$i;
    final Audio163040 this$0;

    Audio163040$17(Audio163040 audio163040, AudioItem audioItem) {
        this.this$0 = audio163040;
        this.val$i = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$i.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no trackInfo these fields are blanked, so values from an earlier track are not
            // shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, since a fetched track has no shoutcast text.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$i.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
