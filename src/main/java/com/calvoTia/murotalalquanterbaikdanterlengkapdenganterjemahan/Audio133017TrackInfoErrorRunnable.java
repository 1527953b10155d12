/*
 * Runnable that removes the activity's managed dialog 3 and then shows a long toast saying that
 * the track info could not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133017TrackInfoErrorRunnable implements Runnable {
    final Audio133017 activity;
    
    Audio133017TrackInfoErrorRunnable(Audio133017 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
