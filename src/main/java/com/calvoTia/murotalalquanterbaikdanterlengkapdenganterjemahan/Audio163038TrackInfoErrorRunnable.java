/*
 * Runnable that removes dialog 3 from the Audio163038 activity it was given and then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163038TrackInfoErrorRunnable implements Runnable
{
    final Audio163038 outer;

    Audio163038TrackInfoErrorRunnable( final Audio163038 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
