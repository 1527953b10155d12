package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoReadyListener implements TrackInfoListener
{
    private final AudioItem item;
    private final Audio162588 audio;

    TrackInfoReadyListener(final Audio162588 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo details)
    {
        // dialog 3: track info progress
        audio.removeDialog(3);
        // The progress dialog is removed before the info dialog is shown, so the two are never
        // open together.
        Audio162588.resetTrackDisplay(audio);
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
        Audio162588.refreshTrackInfoDisplay(audio);
        audio.showingTrackInfo = true;
        Audio162588.prepareTrackInfoDialog(audio);
        // dialog 2: track info
        audio.showDialog(2);
    }
}
