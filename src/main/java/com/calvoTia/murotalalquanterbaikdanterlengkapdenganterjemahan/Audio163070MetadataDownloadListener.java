/*
 * Handles the result of one MetadataFetchTask for a single audio item. Loaded TrackMetadata goes,
 * with that item, to Audio163070.onTrackInfoReady, and two error codes leave the url argument in
 * lastTrackInfoHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163070MetadataDownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Audio163070 activity;
  /**
   * The item this download was started for, passed back together with the metadata.
   */
  final AudioItem item;

  Audio163070MetadataDownloadListener(Audio163070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    activity.onTrackInfoReady(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_HTTP and ERROR_BAD_PAGE store the text in lastTrackInfoHtml. Other codes leave the
    // previous value.
    switch (code)
    {
    case MetadataFetchTask.ERROR_HTTP: 
    case MetadataFetchTask.ERROR_BAD_PAGE: 
      // A later error with either of these codes overwrites the stored url.
      activity.lastTrackInfoHtml = url;
      break;
    default: 
      break;
    }
  }
}
