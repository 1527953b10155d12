package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.adnetwork.AdNetwork;

/** Runs the app's ads through the ad network. */
final class AdManager {
    private AdManager() {
    }

    /** Starts the ad network once, when the app starts. */
    static void initialize() {
        AdNetwork.initialize(AndromoApplication.getAppContext());
    }
}
