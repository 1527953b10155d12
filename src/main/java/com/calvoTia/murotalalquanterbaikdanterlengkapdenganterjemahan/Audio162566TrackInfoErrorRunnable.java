/*
 * Runnable for Audio162566 that removes dialog 3 and then reports, with a long toast, that track
 * info was unavailable.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162566TrackInfoErrorRunnable implements Runnable
{
final Audio162566 activity;

    Audio162566TrackInfoErrorRunnable(Audio162566 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
