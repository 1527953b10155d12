/*
 * Runnable that fills the Audio163050 track-info fields from an AudioItem alone, blanking artist,
 * album, year and shoutcast. It then removes dialog 3, drops the metadata task and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163050ShowTrackInfoTask implements Runnable {
    final Audio163050 audio;
    final AudioItem item;

    Audio163050ShowTrackInfoTask(Audio163050 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        // The pending item is cleared before the fields are filled in, which is the reverse of
        // Audio163050TrackInfoLoadedListener.
        audio.pendingItem = null;

        // Only the title and description come from the item; there is no TrackInfo to supply the
        // other fields.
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
