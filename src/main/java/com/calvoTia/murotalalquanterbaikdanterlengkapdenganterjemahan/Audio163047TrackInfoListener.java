package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163047TrackInfoListener implements TrackInfoListener
{
  final Audio163047 audioManager;
  final AudioItem item;

  Audio163047TrackInfoListener(Audio163047 audio, AudioItem audioItem)
  {
    audioManager = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audioManager.removeDialog(3);
    audioManager.trackInfoTask = null;
    audioManager.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      audioManager.trackInfoArtist = paramTrackInfo.artist;
      audioManager.trackInfoAlbum = paramTrackInfo.album;
      audioManager.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Null info clears these fields so values from an earlier track are not shown.
      audioManager.trackInfoArtist = "";
      audioManager.trackInfoAlbum = "";
      audioManager.trackInfoYear = "";
    }
    audioManager.trackInfoShoutcast = "";
    audioManager.trackInfoDescription = item.description;
    // Fields are filled before the scroll reset and showDialog(2) run, so both see this item's values.
    audioManager.trackInfoScrollY = 0;
    audioManager.showingTrackInfo = true;
    audioManager.trackInfoItem = null;
    audioManager.showDialog(2);
  }
}
