package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Shows an error toast when the track info could not be retrieved.
 */
final class Audio163068TrackInfoErrorTask implements Runnable {

    final Audio163068 owner;

    Audio163068TrackInfoErrorTask(Audio163068 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        // Removes dialog 3 as the success paths do, but shows a toast instead of dialog 2.
        owner.removeDialog(3);

        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
