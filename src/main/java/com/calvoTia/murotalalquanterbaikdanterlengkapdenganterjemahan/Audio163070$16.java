package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163070$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio163070 this$0;
  final AudioItem item;

  Audio163070$16(Audio163070 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this$0.onTrackInfoReady(item, metadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only result codes -3 and -1 store the text in lastTrackInfoHtml. Other codes leave the
    // previous value.
    switch (i)
    {
    case -3: 
    case -1: 
      this$0.lastTrackInfoHtml = s;
      break;
    default: 
      break;
    }
  }
}
