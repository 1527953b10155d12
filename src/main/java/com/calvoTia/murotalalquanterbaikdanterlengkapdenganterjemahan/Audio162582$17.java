package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162582$17 implements TrackInfoListener {

    final Audio162582 this$0;
    final AudioItem val$a;

    Audio162582$17(Audio162582 audio162582, AudioItem audioitem) {
        this$0 = audio162582;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Same sequence as the fallback in Audio162582$18. Here artist, album and year come from
        // the result.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result leaves the fields as empty strings rather than null, so later readers need
        // no null check.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so that the dialog is built with showingTrackInfo already true.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
