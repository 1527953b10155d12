/*
 * Posted to show an AudioItem's info on an Audio163046 screen without fetched tags. It closes
 * dialog 3, puts the item's title and description into the screen's fields, empties artist, album,
 * year and shoutcast, sets showingTrackInfo and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            AudioItem, Audio163046

final class Audio163046ShowTrackInfoRunnable
    implements Runnable {

    final AudioItem item;
    final Audio163046 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoFields();
        // updateTrackInfoState runs here before the fields are assigned, while
        // Audio163046TrackInfoListener calls it after them.
        activity.updateTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio163046ShowTrackInfoRunnable(Audio163046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
