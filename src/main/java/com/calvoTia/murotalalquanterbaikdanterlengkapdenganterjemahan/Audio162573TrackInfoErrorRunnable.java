/*
 * Ends a failed track info lookup: the loading dialog is discarded, then a long toast using the
 * owner as context says the info is unavailable.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162573TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        // Removes dialog 3 before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio162573 owner;

    Audio162573TrackInfoErrorRunnable(Audio162573 audio) {
        super();
        owner = audio;
    }
}
