/*
 * Opens PodcastPreferences with the intent that the launcher's Settings entry sends and checks its
 * action bar title and up arrow. It then sets the play-mode list preference and checks that the
 * enum name lands under DEFAULT_PLAY_MODE in the default shared preferences and that getPlayMode
 * reads it back as the same enum.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void theLauncherOpensSettingsThatStoreThePlayMode() {
        // The start intent comes from LauncherTest.choose, so the activity opens exactly as it
        // does from the launcher.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, LauncherTest.choose("Settings"))
                .setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Settings", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The entry values must be the PlayerType names in declaration order, because the stored
        // string is the name that getPlayMode maps back.
        assertArrayEquals(Arrays.stream(PlayerType.values()).map(Enum::name).toArray(), playMode.getEntryValues());
        playMode.setValue(PlayerType.STREAM.name());
        // Setting the value through the preference is expected to persist it right away, with no
        // other step.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
    }
}
