package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Bound to one owner and one item; downloaded metadata for that item is forwarded to the owner.
 */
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
public final void onError(String url, int resultCode) {
    // Only result codes -3 and -1 keep the url in lastBadHtml; all other codes are ignored.
    switch(resultCode) {
    case -3:
    case -1:{
        this.owner.lastBadHtml = url;
        break;
    }
    }
}
}
