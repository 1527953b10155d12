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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
