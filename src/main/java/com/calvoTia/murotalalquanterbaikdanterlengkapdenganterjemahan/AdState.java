package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** When an interstitial helper runs the action it shows its ad with (InterstitialHelperBase). */
final class AdState {
    /** Before the ad shows. */
    static final int RUN_BEFORE_SHOW = 0;
    /** Right after the ad shows. */
    static final int RUN_AFTER_SHOW = 1;
    /** When the ad pauses the screen. */
    static final int RUN_ON_PAUSE = 2;
    /** At whichever comes first of the pause and the resume around the ad. */
    static final int RUN_ON_PAUSE_OR_RESUME = 3;

    private AdState() {
    }
}
