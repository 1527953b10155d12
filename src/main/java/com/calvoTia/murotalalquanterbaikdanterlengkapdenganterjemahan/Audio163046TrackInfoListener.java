/*
 * Receives the outcome of a track-info lookup for one AudioItem and shows it on an Audio163046
 * screen. It closes dialog 3, writes title and description from the item and artist, album and
 * year from the TrackInfo into the screen's fields, sets showingTrackInfo, and finally opens
 * dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            TrackInfoListener, AudioItem, TrackInfo, Audio163046

final class Audio163046TrackInfoListener
    implements TrackInfoListener {

    final AudioItem item;
    final Audio163046 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoFields();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo means no tags were found, so the three tag fields get empty strings
        // rather than nulls.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path, whatever the TrackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called only after every field and showingTrackInfo are set, the reverse of the order in
        // Audio163046ShowTrackInfoRunnable.
        activity.updateTrackInfoState();
        activity.showDialog(2);
    }

    Audio163046TrackInfoListener(Audio163046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
