package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163039$18 implements Runnable {
    final Audio163039 outer;
    final AudioItem item;

    Audio163039$18(Audio163039 audio163039,
                   AudioItem audioitem) {
        outer = audio163039;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description, with every other field blank, in dialog 2
        // after removing dialog 3.
        outer.removeDialog(3);
        outer.cancelAsyncOperationInProgress();
        // Here next and previous are enabled before formatting, unlike the TrackInfo callback.
        outer.enableNextPrevTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.formatTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
