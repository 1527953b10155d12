package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            Audio163046

final class Audio163046TrackInfoErrorRunnable
    implements Runnable {

    final Audio163046 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dismisses dialog 3 and then shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio163046TrackInfoErrorRunnable(Audio163046 activity) {
        this.activity = activity;
    }
}
