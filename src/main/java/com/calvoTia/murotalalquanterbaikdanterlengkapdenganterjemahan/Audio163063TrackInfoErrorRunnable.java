/*
 * Ends a failed track-info lookup for Audio163063 by discarding progress dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163063TrackInfoErrorRunnable implements Runnable {
    final Audio163063 owner;

    Audio163063TrackInfoErrorRunnable(Audio163063 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
