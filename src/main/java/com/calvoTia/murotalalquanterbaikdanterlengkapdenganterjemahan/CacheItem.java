package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** The cache record of one remote URL. */
public class CacheItem {
    /** Where a URL stands in the cache and in playback. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True once the file at filePath holds the whole download. */
    public boolean downloaded;
    public int progress;
    public String filePath = "";

    /** An item that is in no cache: state NONE, not downloaded, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
