package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            Audio163046

final class Audio163046$19
    implements Runnable {

    final Audio163046 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dismisses dialog 3 and then shows a long toast. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio163046$19(Audio163046 audio163046) {
        this$0 = audio163046;
    }
}
