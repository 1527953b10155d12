package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;

/** Told when the cache state of a URL changes. */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheState status);
}
