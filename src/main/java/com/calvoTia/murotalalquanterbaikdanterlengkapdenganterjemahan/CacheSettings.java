package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** The user's cache settings, read from the default shared preferences. */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether tracks may be downloaded and kept for offline use; on unless turned off. */
    static boolean isCacheEnabled() {
        return get("CACHE_ENABLED", true);
    }

    /** Whether tracks queued for download are downloaded when a playlist screen syncs; off unless turned on. */
    static boolean isAutoDownloadEnabled() {
        return get("AUTO_DOWNLOAD", false);
    }

    private static boolean get(String key, boolean defaultValue) {
        Context context = AndromoApplication.getAppContext();
        return context == null ? defaultValue
                : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
