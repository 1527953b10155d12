/*
 * Shows the track info dialog for one item when no track details are used: dialog 3 is removed,
 * the task and pending item are cleared, and title and description come from the item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162594ShowTrackInfoRunnable implements Runnable {

    final Audio162594 audio;

    final AudioItem audioItem;

    Audio162594ShowTrackInfoRunnable(Audio162594 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        // Every field is filled before showDialog(2), which is always the last call.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
