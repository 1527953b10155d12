package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599$17 implements TrackInfoListener
{
    final Audio162599 this$0;
    final AudioItem val$downloaded;
    
    Audio162599$17(final Audio162599 this$0, final AudioItem val$downloaded) {
        this.this$0 = this$0;
        this.val$downloaded = val$downloaded;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Every info field and infoDialogRequested are set before showDialog(2), so they must stay
        // ahead of that call.
        this.this$0.removeDialog(3);
        Audio162599.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$downloaded.title;
        // A null trackInfo blanks artist, album and genre so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$downloaded.description;
        Audio162599.access$4900(this.this$0);
        this.this$0.infoDialogRequested = true;
        Audio162599.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
