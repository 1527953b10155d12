/*
 * Callback that fills the Audio163050 track-info fields from the item and a fetched TrackInfo,
 * clears the metadata task and pending item, removes dialog 3 and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163050TrackInfoLoadedListener implements TrackInfoListener {
    final Audio163050 audio;
    final AudioItem item;

    Audio163050TrackInfoLoadedListener(Audio163050 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and year, so the dialog still
        // opens with only the title and description.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
