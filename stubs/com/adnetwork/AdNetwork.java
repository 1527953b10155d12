/*
 * Stand-in for the ad network's SDK, which can't be had here. Only the members the app calls;
 * it is started like the real one and serves no ad.
 */
package com.adnetwork;

import android.content.Context;

public final class AdNetwork {
    private static Context context;

    private AdNetwork() {
    }

    public static void initialize(Context appContext) {
        context = appContext;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
