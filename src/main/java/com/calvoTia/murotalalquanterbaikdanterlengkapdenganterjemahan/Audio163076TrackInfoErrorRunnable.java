/*
 * When Audio163076's track-info lookup fails, removes dialog 3 and shows a long toast.
 * trackInfoTask and trackInfoItem are left unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163076TrackInfoErrorRunnable implements Runnable {
    final Audio163076 activity;

    Audio163076TrackInfoErrorRunnable(Audio163076 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
