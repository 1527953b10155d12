package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Download callback bound to one item. It applies metadata to that item when the download
 * finishes.
 */
final class Audio162579$16 implements TrackDownloader.DownloadListener {

    final Audio162579 audio;
    final AudioItem item;

    Audio162579$16(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public void onDownloaded(TrackMetadata metadata) {
        this.audio.applyMetadata(this.item, metadata);
    }

    @Override
    public void onStatusChanged(String error, int status) {
        // Only statuses -3 and -1 store the error text on the activity. Every other status is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                audio.errorMessage = error;
                break;
            default:
                break;
        }
    }
}
