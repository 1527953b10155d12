package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Results are applied to the AudioItem captured at construction.
 */
final class Audio163047MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
  final Audio163047 audioManager;
  final AudioItem item;

  Audio163047MetadataDownloadListener(Audio163047 audio, AudioItem audioItem)
  {
    audioManager = audio;
    item = audioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      audioManager.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    audioManager.showShoutcastInfo(item, paramTrackMetadata);
  }
}
