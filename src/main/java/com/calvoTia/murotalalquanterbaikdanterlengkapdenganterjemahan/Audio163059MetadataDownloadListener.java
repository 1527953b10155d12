package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163059MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio163059            owner;
    final AudioItem              item;

    Audio163059MetadataDownloadListener(Audio163059 audio163059, AudioItem audioitem) {
        super();
        owner = audio163059;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml; every other code is
     * ignored.
     */
    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
    
}
