/*
 * Failure path: removes dialog 3 and shows a long unable_to_get_track_info toast, leaving every
 * track info field and trackInfoTask unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162598TrackInfoErrorRunnable
    implements Runnable
{

    final Audio162598 owner;

    Audio162598TrackInfoErrorRunnable(Audio162598 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
