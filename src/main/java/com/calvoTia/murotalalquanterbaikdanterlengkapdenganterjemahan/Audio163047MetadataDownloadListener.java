/*
 * Routes a metadata fetch result for one item back to the activity: loaded metadata goes to
 * showShoutcastInfo, and an HTTP or bad-page error records the url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Results are applied to the AudioItem captured at construction.
 */
final class Audio163047MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
  final Audio163047 activity;
  final AudioItem item;

  Audio163047MetadataDownloadListener(Audio163047 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case MetadataFetchTask.ERROR_HTTP:
    case MetadataFetchTask.ERROR_BAD_PAGE:
      activity.lastBadHtml = url;
      break;
    // Any other code leaves lastBadHtml unchanged, so it keeps any earlier url.
    default:
      break;
    }
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    activity.showShoutcastInfo(item, metadata);
  }
}
