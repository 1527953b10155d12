/*
 * Shows the track info dialog for one item using only its own title and description: dialog 3 is
 * removed, infoTask and pendingTrackItem are cleared, the other fields are blanked, the scroll
 * resets and dialog 2 opens.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162603ShowTrackInfoRunnable implements Runnable {
    final Audio162603 audio;
    final AudioItem item;

    Audio162603ShowTrackInfoRunnable(Audio162603 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;

        // pendingTrackItem is cleared before the fields are filled, whereas
        // Audio162603TrackInfoListener clears it after them.
        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
