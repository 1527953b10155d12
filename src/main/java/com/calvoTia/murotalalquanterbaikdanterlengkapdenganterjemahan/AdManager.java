package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.adnetwork.AdNetwork;

import java.util.Map;
import java.util.WeakHashMap;

/** Runs the app's ads through the ad network: a banner in each screen's content-ad layout. */
final class AdManager {
    /** The content-ad layout of each screen that has one, while the screen lives. */
    private static final Map<Activity, LinearLayout> contentAdLayouts =
            new WeakHashMap<Activity, LinearLayout>();

    private AdManager() {
    }

    /** Starts the ad network once, when the app starts. */
    static void initialize() {
        AdNetwork.initialize(AndromoApplication.getAppContext());
    }

    /** Gives the screen a banner: it shows in contentAdLayout once the network serves one. */
    static void attach(Activity activity, LinearLayout contentAdLayout) {
        contentAdLayouts.put(activity, contentAdLayout);
        requestBanner(activity, contentAdLayout);
    }

    /** Asks again for the banners of the screens that have one, as a screen comes back. */
    static void refresh() {
        for (Map.Entry<Activity, LinearLayout> screen : contentAdLayouts.entrySet()) {
            requestBanner(screen.getKey(), screen.getValue());
        }
    }

    /** Told when a screen leaves the foreground; a finishing screen asks for no more banners. */
    static void onActivityStopped(Activity activity) {
        if (activity.isFinishing()) {
            contentAdLayouts.remove(activity);
        }
    }

    private static void requestBanner(Activity activity, final LinearLayout contentAdLayout) {
        AdNetwork.loadBanner(activity, new AdNetwork.BannerListener() {
            @Override
            public void onBannerLoaded(View banner) {
                contentAdLayout.removeAllViews();
                contentAdLayout.addView(banner);
            }
        });
    }
}
