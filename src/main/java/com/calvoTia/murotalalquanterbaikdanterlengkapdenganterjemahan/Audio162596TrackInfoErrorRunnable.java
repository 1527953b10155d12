/*
 * Runnable for Audio162596 that only removes dialog 3 and shows the unable_to_get_track_info
 * toast; it sets no track fields and opens no dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio162596TrackInfoErrorRunnable
implements Runnable
{
    final Audio162596 outer;
    
    Audio162596TrackInfoErrorRunnable(Audio162596 screen)
    {
        outer = screen;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
