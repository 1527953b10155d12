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
        // path are kept, and resetPlayback runs before the fields are set.
        activity.removeDialog(3);
        activity.clearPendingState();
        activity.resetPlayback();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    private final Audio162611 activity;
    private final AudioItem item;
}
