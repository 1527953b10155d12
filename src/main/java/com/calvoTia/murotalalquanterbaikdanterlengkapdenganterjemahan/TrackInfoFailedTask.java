package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
final class TrackInfoFailedTask implements Runnable {
    final Audio163050 audio;

    TrackInfoFailedTask(Audio163050 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
