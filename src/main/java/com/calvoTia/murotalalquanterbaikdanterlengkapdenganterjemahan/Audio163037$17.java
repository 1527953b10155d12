package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the owner's track info fields from the lookup result, then shows dialog 2.
 */
final class Audio163037$17 implements TrackInfoListener {
    final Audio163037 owner;
    final AudioItem item;

    Audio163037$17(Audio163037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Title and file name always come from the item, even when trackInfo is null.
        this.owner.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
            this.owner.infoComment = "";
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
        }
        this.owner.infoFileName = this.item.fileName;
        this.owner.bindTrackInfoText();
        // Set after the text is bound and before the views refresh, so the refresh sees the filled
        // fields.
        this.owner.trackInfoReady = true;
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);
    }
}
