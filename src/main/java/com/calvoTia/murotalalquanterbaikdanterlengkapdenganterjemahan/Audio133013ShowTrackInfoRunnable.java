package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** A runnable that displays the track info dialog without fetched details. */
final class Audio133013ShowTrackInfoRunnable implements Runnable{
    final Audio133013 owner;
    final AudioItem item;

    Audio133013ShowTrackInfoRunnable(Audio133013 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same dialog sequence as Audio133013TrackInfoLoadedListener, but with no fetched details: those fields
     * are blank and only the item's own values are used.
     */
    @Override
    public final void run() {
        // display the track info dialog
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
};
