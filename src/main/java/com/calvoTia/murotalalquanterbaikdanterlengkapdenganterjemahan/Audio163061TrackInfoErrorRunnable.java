/*
 * Posted when track info cannot be fetched on an Audio163061 screen; it closes dialog 3 and shows
 * a long unable_to_get_track_info toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163061TrackInfoErrorRunnable implements Runnable {
    final Audio163061 owner;

    Audio163061TrackInfoErrorRunnable(Audio163061 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
