package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener bound to one AudioItem. A completed download is passed with that item to access$3100.
 */
final class Audio163044$16
implements MetadataDownloader.DownloadListener {
    final Audio163044 this$0;
    final AudioItem val$a;
    
    Audio163044$16(final Audio163044 paramAudio163044,
    		              final AudioItem paramAudioItem) {
      this$0 = paramAudio163044;
      val$a = paramAudioItem;
    }
    
    @Override
    public final void onDownloadComplete(final TrackMetadata paramTrackMetadata) {
    	Audio163044.access$3100(this$0, val$a, paramTrackMetadata);
    }
    
    @Override
    public final void onDownloadError(final String paramString, final int paramInt) {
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
