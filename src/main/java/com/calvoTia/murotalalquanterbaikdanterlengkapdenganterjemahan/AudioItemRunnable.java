package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** Runnable that displays information about a single audio item. */
final class AudioItemRunnable implements Runnable {
    AudioItemRunnable(Audio162611 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the same sequence as the track info listener without metadata. Only title and
        // url are kept, and the pending item is cleared before the fields are set.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    private final Audio162611 activity;
    private final AudioItem item;
}
