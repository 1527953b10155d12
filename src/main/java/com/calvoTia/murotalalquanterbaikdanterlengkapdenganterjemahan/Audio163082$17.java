package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082$17 implements TrackInfoListener {
    final Audio163082 this$0;
    final AudioItem val$item;

    Audio163082$17(Audio163082 audio163082, AudioItem audioItem) {
        this.this$0 = audio163082;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is removed before the dialog with id 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so values from a previous item are never
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared. Title and description always come from the item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
