package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.MetadataTask.DownloadListener;

/**
 * Receives metadata results for one item. onTrackMetadata passes them to
 * Audio163053.showTrackInfo.
 */
final class Audio163053$16 implements DownloadListener {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053$16(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        Audio163053.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch(errorCode) {
          case -3:
          case -1:
            audio.lastShownUrl = url;
            break;
          default:
            break;
        }
    }
}
