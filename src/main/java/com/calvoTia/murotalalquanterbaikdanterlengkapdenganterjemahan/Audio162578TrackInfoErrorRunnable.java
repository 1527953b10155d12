/*
 * Closes dialog 3 on the activity, then shows the unable_to_get_track_info text as a long toast
 * instead of opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162578TrackInfoErrorRunnable implements Runnable
{
    final Audio162578 outer;

    Audio162578TrackInfoErrorRunnable(Audio162578 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity itself is passed as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
