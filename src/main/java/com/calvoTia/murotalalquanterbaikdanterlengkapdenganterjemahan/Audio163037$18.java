package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 with only the item's title and file name, and every other field blank.
 */
final class Audio163037$18 implements java.lang.Runnable {
    final Audio163037 owner;
    final AudioItem item;
    
    Audio163037$18(Audio163037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Here the views refresh right after the reset, before the fields are filled and
        // trackInfoReady is set.
        this.owner.refreshTrackInfoViews();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoFileName = this.item.fileName;
        this.owner.bindTrackInfoText();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
