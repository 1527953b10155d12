package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes a metadata download result for one item back to audio.
 */
final class AudioDownloadListener implements MetadataTask.DownloadListener {
    final Audio162568 audio;
    final AudioItem item;

    AudioDownloadListener(
        Audio162568 _audio162568,
        AudioItem _item) {
        audio = _audio162568;
        item = _item;
    }

    @Override
    public final void onDownloadResult(TrackMetadata trackMetadata) {
        Audio162568.access$3100(audio, item, trackMetadata);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastHtml. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastHtml = html;
            default:
                break;
        }
    }
}
