/*
 * Handles the failed lookup. Unlike the success handlers, it leaves trackInfoTask, pendingItem and
 * every track field unchanged and opens no dialog.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163053TrackInfoErrorRunnable implements Runnable {
    final Audio163053 audio;

    Audio163053TrackInfoErrorRunnable(Audio163053 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dismisses dialog 3 and then shows a toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
