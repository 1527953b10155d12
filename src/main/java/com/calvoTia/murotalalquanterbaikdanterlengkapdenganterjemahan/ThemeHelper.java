package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;

/** The name the screens share under ("Listening to: ..." when a track has no title of its own). */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The string resource of that name: the app's label. */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name that getThemeId's resource holds. */
    static String getThemeName(Context context, int themeId) {
        return context.getString(themeId);
    }
}
