/*
 * Relays the outcome of a metadata fetch to the Audio163044 activity that owns it. Success and
 * failure take separate callbacks, and only some error codes leave a trace.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener bound to one AudioItem. A completed download is passed with that item to showShoutcastInfo.
 */
final class Audio163044MetadataDownloadListener
implements MetadataFetchTask.DownloadListener {
    final Audio163044 activity;
    final AudioItem item;
    
    Audio163044MetadataDownloadListener(final Audio163044 activity,
    		              final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
    	activity.showShoutcastInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
      // ERROR_HTTP and ERROR_BAD_PAGE store the url in lastErrorHtml. Any other code leaves the
      // switch without a match and is ignored.
      switch(code) {
      	case MetadataFetchTask.ERROR_HTTP:
      	case MetadataFetchTask.ERROR_BAD_PAGE: {
        	activity.lastErrorHtml = url;
        	break;
        }
      }
    }
  }
