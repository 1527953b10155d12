package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** Hears the tags that an AssetMetadataTask or a RemoteMetadataTask has read. */
public interface TrackInfoListener {
    /** Called on the main thread with the file's tags, or null when the file can't be read. */
    void onTrackInfo(TrackInfo info);
}
