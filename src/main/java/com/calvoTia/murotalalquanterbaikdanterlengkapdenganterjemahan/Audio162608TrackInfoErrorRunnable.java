/*
 * Failure path: removes dialog 3 and shows a long unable_to_get_track_info toast; trackInfoLoader,
 * pendingTrackItem and every track field are left unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162608TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio162608 activity;

    Audio162608TrackInfoErrorRunnable(Audio162608 screen)
    {
        activity = screen;
    }
}
