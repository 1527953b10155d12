/*
 * Launches one activity of the app under Robolectric and prints the text it shows. The activity
 * class is looked up by simple name from the screen system property, with MainActivity as the
 * default. Services are bound the way ScreensTest binds them before the activity is set up. The
 * main looper is drained so that work posted during setup appears, and print then walks the decor
 * view tree.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and prints what a screen shows: the launcher, or the screen
 * named by -Dscreen=... (README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // Class.forName fails for a name with no class in this package, and asSubclass throws
        // ClassCastException if the class found is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        ScreensTest.bindServices(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs the tasks posted to the main looper during setup, such as late adapter or text
        // updates, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Adapter views print one "- " line per item, using the item's toString, and their child
        // rows are not visited.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed down unchanged, so every printed line gets the same indent
                // as the root.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
