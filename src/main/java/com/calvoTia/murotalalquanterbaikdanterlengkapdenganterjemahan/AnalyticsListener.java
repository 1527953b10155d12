package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/** Told by the analytics SDK when its session starts. */
class AnalyticsListener implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
        Log.i("AnalyticsListener", "analytics session started");
    }
}
