/*
 * Runnable that opens dialog 2 on the Audio163076 owner using only the item's title and
 * description, after closing dialog 3. It clears trackInfoTask and trackInfoItem, blanks artist,
 * album, year and shoutcast, and resets the scroll offset to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163076ShowTrackInfoRunnable implements Runnable {
    final Audio163076 activity;
    final AudioItem audioItem;

    Audio163076ShowTrackInfoRunnable(Audio163076 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
