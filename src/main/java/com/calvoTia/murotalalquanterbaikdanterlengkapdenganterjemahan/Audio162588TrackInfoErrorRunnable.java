/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162588TrackInfoErrorRunnable implements Runnable
{
    private final Audio162588 audio;

    Audio162588TrackInfoErrorRunnable(final Audio162588 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Print an error
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
