/*
 * Runnable for an Audio163037 that closes dialog 3 and shows a long error toast instead of the
 * track-info dialog.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163037TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio163037 owner;
    
    Audio163037TrackInfoErrorRunnable(Audio163037 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
