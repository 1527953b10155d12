package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the track info dialog for one item once its info arrives.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio162602 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio162602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Show track info
        owner.removeDialog(3);
        owner.collapseRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before the menu refresh so the menu reflects the dialog being shown.
        owner.showingTrackInfo = true;
        owner.refreshOptionsMenu();
        owner.showDialog(2);
    }
}
