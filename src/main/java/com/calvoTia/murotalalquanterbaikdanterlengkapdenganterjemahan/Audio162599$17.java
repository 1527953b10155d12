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
        // Every info field and showingTrackInfo are set before showDialog(2), so they must stay
        // ahead of that call.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$downloaded.title;
        // A null trackInfo blanks artist, album and year so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$downloaded.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
