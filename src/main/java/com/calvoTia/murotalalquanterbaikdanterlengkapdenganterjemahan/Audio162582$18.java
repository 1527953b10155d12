package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162582$18 implements Runnable {

    final Audio162582 this$0;
    final AudioItem val$a;

    Audio162582$18(Audio162582 audio162582, AudioItem audioitem) {
        this$0 = audio162582;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description; all other track fields
        // are blanked.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), matching the order in Audio162582$17.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
