/*
 * Applies a TrackInfo result for one audio item to Audio163072 and shows dialog 2 in place of
 * dialog 3. The null check chooses where artist, album and year come from, and shoutcast is always
 * blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163072TrackInfoListener implements TrackInfoListener {
    final Audio163072 audio;
    final AudioItem item;
    
    Audio163072TrackInfoListener(final Audio163072 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    } //end Constructor
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        
        // Example: a null trackInfo gives artist "", album "" and year "", while title and
        // description are still taken from item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } //end if: track info is valid
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } //end else
            
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingTrackItem is cleared after the fields are set and before showDialog(2).
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    } //end onTrackInfo
    
} //end Audio163072TrackInfoListener
