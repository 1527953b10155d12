/*
 * Reports a failed track info lookup on an Audio162543 activity by discarding dialog id 3 and
 * showing unable_to_get_track_info in a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162543TrackInfoErrorRunnable implements Runnable
{
    final Audio162543 outer;

    Audio162543TrackInfoErrorRunnable(final Audio162543 theOuter)
    {
        outer = theOuter;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
