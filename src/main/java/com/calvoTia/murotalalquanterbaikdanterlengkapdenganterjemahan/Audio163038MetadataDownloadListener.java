/*
 * Receives the outcome of a metadata fetch for one item. Loaded metadata goes to the activity's
 * showTrackInfo together with that item. An HTTP or bad-page failure records the failing url in
 * lastErrorHtml.
 */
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
    public final void onError(final String url, final int code) {
        // There is no default branch, so every other error code falls through and leaves
        // lastErrorHtml holding its earlier value.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                outer.lastErrorHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata trackMetadata) {
        outer.showTrackInfo( item, trackMetadata);
    }
}
