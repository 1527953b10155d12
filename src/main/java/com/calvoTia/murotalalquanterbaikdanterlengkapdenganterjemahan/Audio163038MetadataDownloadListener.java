package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Download callback for the metadata of one item.
 */
final class Audio163038MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio163038 outer;
    final AudioItem item;

    Audio163038MetadataDownloadListener( final Audio163038 activity, final AudioItem item ) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as lastErrorHtml; all other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastErrorHtml = message;
                break;
        }
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata trackMetadata) {
        outer.showTrackInfo( item, trackMetadata);
    }
}
