/*
 * Runnable bound to one activity that closes dialog 3 and shows a long toast when run; no
 * track-info field or pending reference is touched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162612TrackInfoErrorRunnable
    implements Runnable
{

    final Audio162612 audio;

    Audio162612TrackInfoErrorRunnable(Audio162612 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
