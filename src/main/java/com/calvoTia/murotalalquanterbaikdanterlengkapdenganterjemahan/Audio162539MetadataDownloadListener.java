/*
 * Routes a metadata fetch for one item back to the owner. A loaded result goes to showTrackInfo
 * together with the item bound at construction, and a failure opens nothing.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162539MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
final Audio162539 owner;
final AudioItem item;

Audio162539MetadataDownloadListener(Audio162539 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
}

@Override
public final void onMetadataLoaded(TrackMetadata result) {
    this.owner.showTrackInfo(this.item, result);
}

@Override
public final void onError(String url, int code) {
    // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml; all other codes are ignored.
    switch(code) {
    case MetadataFetchTask.ERROR_HTTP:
    case MetadataFetchTask.ERROR_BAD_PAGE:{
        // Replaces any earlier value, so only the most recent failing url is kept.
        this.owner.lastBadHtml = url;
        break;
    }
    }
}
}
