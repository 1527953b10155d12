package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads the colours and styles of the app's themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr points to, 0 when the theme sets none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The colour that the theme attribute attr holds, 0 when the theme sets none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The context with the style themeResId laid over its theme (a toolbar theme, for one). */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The active colour of a themed context: its primary text colour. */
    static int getPrimaryColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The inactive variant of activeColor in a themed context: faded by its disabled alpha. */
    static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(
                new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
