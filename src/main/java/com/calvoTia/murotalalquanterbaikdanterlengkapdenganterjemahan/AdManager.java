package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.adnetwork.AdNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Runs the app's ads through the ad network: a banner in each screen's content-ad layout. */
final class AdManager {
    /** The content-ad layouts of the screens that have one, while the screens live. */
    private static final Set<LinearLayout> contentAdLayouts =
            Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

    private AdManager() {
    }

    /** Starts the ad network once, when the app starts. */
    static void initialize() {
        AdNetwork.initialize(AndromoApplication.getAppContext());
    }

    /** Gives the screen a banner: it shows in contentAdLayout once the network serves one. */
    static void attach(Activity activity, LinearLayout contentAdLayout) {
        contentAdLayouts.add(contentAdLayout);
        requestBanner(contentAdLayout);
    }

    /** Asks again for the banners of the screens that have one, as a screen comes back. */
    static void refresh() {
        for (LinearLayout contentAdLayout : new ArrayList<LinearLayout>(contentAdLayouts)) {
            requestBanner(contentAdLayout);
        }
    }

    /** Told when a screen leaves the foreground; a finishing screen asks for no more banners. */
    static void onActivityStopped(Activity activity) {
        if (activity.isFinishing()) {
            for (LinearLayout contentAdLayout : new ArrayList<LinearLayout>(contentAdLayouts)) {
                if (contentAdLayout.getContext() == activity) {
                    contentAdLayouts.remove(contentAdLayout);
                }
            }
        }
    }

    private static void requestBanner(final LinearLayout contentAdLayout) {
        AdNetwork.loadBanner(contentAdLayout.getContext(), new AdNetwork.BannerListener() {
            @Override
            public void onBannerLoaded(View banner) {
                contentAdLayout.removeAllViews();
                contentAdLayout.addView(banner);
            }
        });
    }
}
