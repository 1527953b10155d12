package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162573TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        // Removes dialog 3 before the toast.
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio162573 owner;

    Audio162573TrackInfoErrorRunnable(Audio162573 audio) {
        super();
        owner = audio;
    }
}
