package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Tells which store installed the app, turns a Google Play store link ("details?id=..." or
 * "developer?id=...") into that store's link, and opens it.
 */
final class MarketUtils {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String ALTERNATE_INSTALLER = "com.sec.android.app.samsungapps";

    private MarketUtils() {
    }

    static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    static boolean isAlternateStore() {
        return ALTERNATE_INSTALLER.equals(getInstaller());
    }

    private static String getInstaller() {
        Context context = AndromoApplication.getAppContext();
        return context == null ? null
                : context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** The Amazon link's path for a Play link: an app's page, a developer's search, or "" for neither. */
    static String getAmazonId(String marketLink) {
        String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
        if (id == null || id.length() == 0) {
            return "";
        }
        return marketLink.startsWith("details?") ? "android?p=" + id : "android?s=" + id;
    }

    /** The alternate store's page of the app a Play link names; null for a developer link. */
    static String getAlternateStoreUrl(Context context, String marketLink) {
        String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
        if (!marketLink.startsWith("details?") || id == null) {
            return null;
        }
        return "samsungapps://ProductDetail/" + id;
    }

    /** Opens the store app's link, else the web link, else tells the user it can't. */
    static void openMarketLink(Context context, String appUrl, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
