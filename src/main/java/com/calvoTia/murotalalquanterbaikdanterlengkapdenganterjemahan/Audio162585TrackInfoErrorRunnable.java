/*
 * Runnable that removes dialog 3 from the Audio162585 activity, then shows a long
 * unable_to_get_track_info toast; it sets no track info fields and opens no dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162585TrackInfoErrorRunnable implements Runnable {
    final Audio162585 activity;

    Audio162585TrackInfoErrorRunnable(final Audio162585 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
