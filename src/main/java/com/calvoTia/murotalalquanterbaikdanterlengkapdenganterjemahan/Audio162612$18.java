package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162612$18
    implements Runnable
{
    final Audio162612 audio;
    final AudioItem item;

    Audio162612$18(Audio162612 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback for a track without info. The title and path come from the item,
        // and every tag field is blank.
        audio.removeDialog(3);
        Audio162612.access$5100(audio);
        Audio162612.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio162612.access$4900(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
