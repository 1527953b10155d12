package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082$18 implements Runnable {
    final Audio163082 this$0;
    final AudioItem val$item;

    Audio163082$18(Audio163082 audio163082, AudioItem audioItem) {
        this.this$0 = audio163082;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
