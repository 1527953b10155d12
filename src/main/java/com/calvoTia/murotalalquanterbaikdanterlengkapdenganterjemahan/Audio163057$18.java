package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163057$18 implements Runnable {
    final Audio163057 owner;
    final AudioItem item;

    Audio163057$18(Audio163057 audio163057, AudioItem audioitem) {
        owner = audio163057;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio163057.hideRefreshAction(owner);
        Audio163057.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio163057.refreshAdapter(owner);
        owner.showingTrackInfo = true;
        // Shown last, after the adapter holds the empty track fields.
        owner.showDialog(2);
    }
}
