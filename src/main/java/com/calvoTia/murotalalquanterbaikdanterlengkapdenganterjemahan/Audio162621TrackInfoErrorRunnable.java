/*
 * Holds only the owning screen, which it uses as the toast's context when it runs to end a track
 * info request that produced nothing.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162621TrackInfoErrorRunnable
        implements Runnable
{
    final Audio162621 outer;

    Audio162621TrackInfoErrorRunnable(final Audio162621 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Removes dialog 3 and reports the failure in a toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
