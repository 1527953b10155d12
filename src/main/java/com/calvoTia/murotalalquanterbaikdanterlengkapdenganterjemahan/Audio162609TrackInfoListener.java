/*
 * Copies a finished track info lookup for one item onto the owner and switches from dialog 3 to
 * dialog 2. Title and description come from the item. Artist, album and year come from the result,
 * or are empty strings when it is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162609TrackInfoListener implements TrackInfoListener {
    final Audio162609 audio;
    final AudioItem item;
    
    Audio162609TrackInfoListener(Audio162609 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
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
        // gettingTrackInfo is cleared after showingTrackInfo is set and before the dialog opens.
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
