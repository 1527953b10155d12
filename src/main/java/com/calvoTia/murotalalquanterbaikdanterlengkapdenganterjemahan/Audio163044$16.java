package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener bound to one AudioItem. A completed download is passed with that item to showShoutcastInfo.
 */
final class Audio163044$16
implements MetadataFetchTask.DownloadListener {
    final Audio163044 this$0;
    final AudioItem val$a;
    
    Audio163044$16(final Audio163044 paramAudio163044,
    		              final AudioItem paramAudioItem) {
      this$0 = paramAudio163044;
      val$a = paramAudioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata paramTrackMetadata) {
    	this$0.showShoutcastInfo(val$a, paramTrackMetadata);
    }
    
    @Override
    public final void onError(final String paramString, final int paramInt) {
      // Only codes -3 and -1 keep the message as lastErrorHtml. Any other code is dropped.
      switch(paramInt) {
      	case -3:
      	case -1: {
        	this$0.lastErrorHtml = paramString;
        	break;
        }
      }
    }
  }
