package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener bound to one AudioItem. A completed download is passed with that item to showShoutcastInfo.
 */
final class Audio163044MetadataDownloadListener
implements MetadataFetchTask.DownloadListener {
    final Audio163044 activity;
    final AudioItem item;
    
    Audio163044MetadataDownloadListener(final Audio163044 paramAudio163044,
    		              final AudioItem paramAudioItem) {
      activity = paramAudio163044;
      item = paramAudioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata paramTrackMetadata) {
    	activity.showShoutcastInfo(item, paramTrackMetadata);
    }
    
    @Override
    public final void onError(final String paramString, final int paramInt) {
      // Only codes -3 and -1 keep the message as lastErrorHtml. Any other code is dropped.
      switch(paramInt) {
      	case -3:
      	case -1: {
        	activity.lastErrorHtml = paramString;
        	break;
        }
      }
    }
  }
