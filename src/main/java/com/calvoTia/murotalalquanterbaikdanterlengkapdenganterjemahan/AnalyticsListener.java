package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.util.Log;

/** Told by the analytics SDK when its session starts. */
class AnalyticsListener implements com.flurry.android.a.Listener {
    @Override
    public void onSessionStarted() {
        Log.i("AnalyticsListener", "analytics session started");
    }
}
