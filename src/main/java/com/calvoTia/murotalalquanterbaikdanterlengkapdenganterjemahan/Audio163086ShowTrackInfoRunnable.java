package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163086ShowTrackInfoRunnable implements Runnable
{
    final Audio163086 activity;
    final AudioItem audioItem;
    
    Audio163086ShowTrackInfoRunnable(final Audio163086 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    /**
     * Does the same as a null result in onTrackInfo, except that the pending item is cleared
     * before the fields are set instead of after.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
