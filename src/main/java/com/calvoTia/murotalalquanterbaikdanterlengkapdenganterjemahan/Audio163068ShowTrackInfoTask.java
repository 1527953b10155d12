package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Audio163068ShowTrackInfoTask implements Runnable {
    final Audio163068 owner;
    final AudioItem item;

    Audio163068ShowTrackInfoTask(Audio163068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.pendingTrackItem = null;

        // Add the tracks data
        owner.trackTitle = item.title;
        // No lookup is made here, so these fields are always empty strings rather than null.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        // Show the data
        owner.showDialog(2);
    }
}
