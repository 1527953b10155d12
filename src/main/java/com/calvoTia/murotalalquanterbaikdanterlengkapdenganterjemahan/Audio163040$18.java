package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040$18 implements Runnable {
    final AudioItem val$item;
    final Audio163040 this$0;

    Audio163040$18(Audio163040 audio163040, AudioItem audioItem) {
        this.this$0 = audio163040;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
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
