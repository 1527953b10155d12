package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one CacheItem per remote URL, with its state, its local
 * file and whether that file is downloaded. Held by AudioCacheMap and served by AudioCacheService.
 */
public interface CacheHandle {
    /** The folder that downloaded files are stored in. */
    String getCacheDirectory();

    /** The name of the local file for fromURI. */
    String getFileName(String fromURI);

    /** The path that a download of fromURI is written to. */
    String createTempPath(String fromURI);

    CacheState getStatus(String fromURI);

    String getFilePath(String fromURI);

    boolean contains(String fromURI);

    /** True when fromURI's file has been downloaded. */
    boolean isSaved(String fromURI);

    CacheItem getItem(String fromURI);

    void setStatus(String fromURI, CacheState state);

    void setProgressStatus(String fromURI, int progress, CacheState state);

    void setProgress(String fileUri, int progress);

    void setFilePath(String fromURI, String toPath);

    void setDownloaded(String fromURI, boolean isDownloaded);

    void setListener(StatusListener listener);
}
