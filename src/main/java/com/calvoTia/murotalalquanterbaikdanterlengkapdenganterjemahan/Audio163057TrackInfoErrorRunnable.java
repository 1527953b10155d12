/*
 * Closes managed dialog 3 and shows a long toast. It leaves trackInfoTask, gettingTrackInfo and
 * the track fields unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163057TrackInfoErrorRunnable implements Runnable {
    final Audio163057 owner;

    Audio163057TrackInfoErrorRunnable(Audio163057 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
