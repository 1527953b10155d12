package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015$18 implements Runnable {
    final Audio133015 this$0;
    final AudioItem val$a;

    Audio133015$18(Audio133015 audio133015, AudioItem audioitem) {
        this.this$0 = audio133015;
        this.val$a = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        // Shows the same info dialog with only the item's title and description. Every other field
        // is cleared so nothing from a previous track remains.
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
