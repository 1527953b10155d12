/*
 * Receives a track-info lookup result. It closes the progress dialog and clears the task and item
 * references. It then fills the title and description from the item, and artist, album and year
 * from the result, before opening the track-info dialog with the scroll reset.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162588TrackInfoReadyListener implements TrackInfoListener
{
    private final AudioItem item;
    private final Audio162588 audio;

    Audio162588TrackInfoReadyListener(final Audio162588 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo details)
    {
        // dialog 3: track info progress
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;

        // Show the info
        if (details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        // dialog 2: track info
        audio.showDialog(2);
    }
}
