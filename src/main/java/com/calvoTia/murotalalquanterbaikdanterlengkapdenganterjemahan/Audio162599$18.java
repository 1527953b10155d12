package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599$18 implements Runnable {
    final Audio162599 this$0;
    final AudioItem val$downloaded;

    Audio162599$18(final Audio162599 this$0, final AudioItem val$downloaded) {
        this.this$0 = this$0;
        this.val$downloaded = val$downloaded;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio162599.access$5100(this.this$0);
        Audio162599.access$5300(this.this$0);
        // Fills the same fields as the TrackInfoListener path would with no track info. Artist,
        // album, genre and comment are blanked, and title and description come from the downloaded
        // item.
        this.this$0.infoTitle = this.val$downloaded.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$downloaded.description;
        Audio162599.access$4900(this.this$0);
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
