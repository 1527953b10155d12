package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163070$18
  implements Runnable
{
  final Audio163070 this$0;
  final AudioItem item;

  Audio163070$18(Audio163070 audio, AudioItem paramAudioItem)
  {
    this$0 = audio;
    item = paramAudioItem;
  }

  /**
   * Opens dialog 2 after removing dialog 3. Only the item's title and description are filled;
   * every other track field is empty.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
