/*
 * Callback for one metadata fetch started by Audio162561. On success it passes the bound item and
 * the loaded metadata to showTrackInfoDialog. On either of two error kinds it leaves the failing
 * url in the activity's lastBadHtml field.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162561MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162561 audio;
    final AudioItem item;

    Audio162561MetadataDownloadListener(Audio162561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url in lastBadHtml; all other codes are
        // ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP: 
            case MetadataFetchTask.ERROR_BAD_PAGE: 
            {
                // The field holds a single url, so a later failure of either kind overwrites the
                // one kept from an earlier failure.
                audio.lastBadHtml = url;
                break;
            }
        }
    }
}
