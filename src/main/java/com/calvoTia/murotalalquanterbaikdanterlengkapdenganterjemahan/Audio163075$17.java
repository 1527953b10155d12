package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163075$17
implements TrackInfoListener {
    final Audio163075 outer;
    final AudioItem item;

    Audio163075$17(Audio163075 audio163075, AudioItem audioItem) {
        this.outer = audio163075;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio163075.access$5100(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio163075.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio163075.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
