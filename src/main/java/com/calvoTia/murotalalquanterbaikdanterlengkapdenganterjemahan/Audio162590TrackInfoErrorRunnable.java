/*
 * Ends a failed track-info request on Audio162590 by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info message.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162590TrackInfoErrorRunnable implements Runnable
{
    final Audio162590 owner;

    Audio162590TrackInfoErrorRunnable (final Audio162590 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
