package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** A handler for the event raised when a TrackInfo fetch completes. */
final class TrackInfoLoadedListener implements TrackInfoListener{
    final Audio133013 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio133013 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void a(TrackInfo trackInfo) {
        // Dialog 3 is removed and old values cleared before dialog 2 is shown, so no earlier
        // track's details remain.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = item.c;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.c;
            this.owner.trackInfoAlbum = trackInfo.d;
            this.owner.trackInfoYear = trackInfo.e;
        } else {
            // Without fetched details the fields are blanked rather than left stale.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.d;
        this.owner.prepareTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
