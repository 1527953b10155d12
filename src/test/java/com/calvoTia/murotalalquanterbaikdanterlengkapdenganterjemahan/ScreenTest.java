/*
 * Builds a small AndromoActivity subclass from the audio screen's layout, title, banner and parent
 * list, and checks its toolbar title, its swatch color and that home leads up to MainActivity.
 * Orphan reuses the same screen with a parent class name that does not exist, to check that no up
 * arrow is offered and home starts nothing. The last test checks that the content ad layout stays
 * empty through AdManager.refresh.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** A small screen built as the audio screens are: their layout, title, banner and parent. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so Screen and Orphan share one checker; each asks it through isParentReachable
         * with the argument "material".
         */
        private static final ParentChecker parentChecker = new ParentChecker();
        /**
         * Records the color handed to onToolbarSwatchReady so a test can read it once setup is
         * done.
         */
        int swatchColor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio133004_activity_title);
            // The banner is attached to the layout's contentAdLayout; the third test expects that
            // layout to keep no children.
            AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio133004_activity_title);
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent list comes from the activity_000_classes resource, and the up test
            // expects it to lead to MainActivity.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            // The answer decides whether the up arrow shows; Orphan makes it fail by naming a
            // class that is not in the app.
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            this.swatchColor = swatchColor;
        }
    }

    /** A screen whose parent is no screen of the app. */
    public static class Orphan extends Screen {
        @Override
        public String[] getParentClassNamesArray() {
            // The package name plus a class name that is not there, so the parent check cannot
            // find it.
            return new String[] {getPackageName() + ".NoSuchScreen"};
        }
    }

    @Test
    public void screenShowsItsTitleAndGoesUpToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The toolbar title must be the text of the screen's title string resource.
        assertEquals("Recitation 133004", toolbar.getTitle().toString());
        // The swatch must be this opaque ARGB value.
        assertEquals(0xFF1B5E20, screen.swatchColor);
        int options = screen.getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home must be handled: it starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and then
        // finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // Starting MainActivity with the up intent must not throw.
        Robolectric.buildActivity(MainActivity.class, up).setup();
    }

    @Test
    public void screenWithoutReachableParentOffersNoUp() {
        Orphan screen = Robolectric.buildActivity(Orphan.class).setup().get();
        int options = screen.getSupportActionBar().getDisplayOptions();
        assertEquals(0, options & ActionBar.DISPLAY_HOME_AS_UP);
        // Without a reachable parent, home still finishes the screen but starts no activity.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void attachedBannerLeavesTheContentAdLayoutEmpty() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        LinearLayout contentAdLayout = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(0, contentAdLayout.getChildCount());
        AdManager.refresh();
        // The layout must still have no children after a refresh.
        assertEquals(0, contentAdLayout.getChildCount());
    }
}
