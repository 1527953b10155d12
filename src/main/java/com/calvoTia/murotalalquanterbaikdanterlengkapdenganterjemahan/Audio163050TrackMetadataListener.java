package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata for one item to audio and keeps certain error texts.
 */
final class Audio163050TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio163050 audio;
    final AudioItem item;

    Audio163050TrackMetadataListener(Audio163050 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorHtml, int msgId)
    {
        // Only msgIds -3 and -1 store the error HTML on audio. Other codes are ignored.
        switch (msgId) {
            case -3:
            case -1:
                audio.lastErrorHtml = errorHtml;
                break;
            default:
                break;
        }
    }
}
