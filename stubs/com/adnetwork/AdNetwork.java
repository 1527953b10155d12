/*
 * Stand-in for the ad network's SDK, which can't be had here. Only the members the app calls;
 * it is started like the real one and serves no ad.
 */
package com.adnetwork;

import android.content.Context;
import android.view.View;

public final class AdNetwork {
    private static Context context;

    private AdNetwork() {
    }

    public static void initialize(Context appContext) {
        context = appContext;
    }

    /** Asks for a banner ad; this network has none to serve, so the listener is never called. */
    public static void loadBanner(Context screen, BannerListener listener) {
    }

    /** Told when a banner ad has loaded, with the view that shows it. */
    public interface BannerListener {
        void onBannerLoaded(View banner);
    }
}
