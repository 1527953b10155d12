/*
 * Checks MainActivity's launcher list and the store links its entries open. choose() builds the
 * activity, finds the row whose item equals a title, clicks it and returns the activity intent the
 * application recorded. The second test changes the installer package that the package manager
 * reports, between choices, and checks that the scheme of the "Rate this app" link follows it.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Starts the launcher and taps the entry with the given title; returns the intent it started. */
    static Intent choose(String title) {
        // Each call builds a new activity, so a choice made after the installer changes starts
        // from a fresh launcher.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // There is no row view to pass, so the view is null, and position and id are both
                // the index.
                list.performItemClick(null, i, i);
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // A title that matches no row fails the test instead of returning null.
        throw new AssertionError("no launcher entry " + title);
    }

    @Test
    public void appStartsAndLauncherListsItsEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup must install AndromoApplication as the application and set its static context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getAppContext());
        ListView list = (ListView) activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.launcher_titles);
        // There is one row per launcher_titles entry, and the two store entries come first.
        assertEquals(titles.length, list.getCount());
        assertEquals("Rate this app", list.getItemAtPosition(0));
        assertEquals("More apps", list.getItemAtPosition(1));
    }

    @Test
    public void storeLinksOpenTheStoreOfTheInstaller() {
        // With no installer set, both entries use the market scheme: details by package, and the
        // developer page.
        Intent play = choose("Rate this app");
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("market://details?id=com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan",
                play.getDataString());
        assertEquals("market://developer?id=calvoTia", choose("More apps").getDataString());

        Application app = RuntimeEnvironment.getApplication();
        // Each of the other installer names switches the rate link to its own scheme, still naming
        // this package.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan",
                choose("Rate this app").getDataString());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(),
                "com.sec.android.app.samsungapps");
        assertEquals("samsungapps://ProductDetail/com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan",
                choose("Rate this app").getDataString());
    }
}
