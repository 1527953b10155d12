package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162612$17
    implements TrackInfoListener
{

    final Audio162612 audio;
    final AudioItem item;

    Audio162612$17(Audio162612 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        audio.removeDialog(3);
        Audio162612.access$5100(audio);
        audio.infoTitle = item.title;
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            // Blank values keep a previous track's details out of the dialog.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio162612.access$4900(audio);
        // Set before showDialog so the request is recorded before the dialog appears.
        audio.infoDialogRequested = true;
        Audio162612.access$5300(audio);
        audio.showDialog(2);
    }
}
