/*
 * Metadata callback for one item: onMetadataLoaded passes the item and metadata to showTrackInfo,
 * and onError may keep the url argument in lastErrorHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162603MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162603 audio;
    final AudioItem item;

    Audio162603MetadataDownloadListener(Audio162603 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // The url is kept only for ERROR_HTTP and ERROR_BAD_PAGE. Any other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:

                // A later ERROR_HTTP or ERROR_BAD_PAGE overwrites the stored value, so only the
                // latest one is kept.
                audio.lastErrorHtml = url;
                break;

        }
    }
}
