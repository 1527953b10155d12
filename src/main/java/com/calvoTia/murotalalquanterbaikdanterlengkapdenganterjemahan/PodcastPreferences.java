/*
 * Settings screen that places a PodcastPreferencesFragment in its content container. It uses the
 * layout's toolbar as an action bar whose up arrow closes the activity. The static getPlayMode
 * reads the stored default play mode for other code, and onStop reports the stop to AdManager.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Get the value of the default play mode for the key DEFAULT_PLAY_MODE
     */
    public static PlayerType getPlayMode(Context context) {
        // STREAM is returned when the preference is missing or no SharedPreferences object is
        // available.
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playerTypeSetting = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // valueOf throws IllegalArgumentException if the stored string is not exactly a
            // PlayerType constant name.
            playMode = PlayerType.valueOf(playerTypeSetting);
        }
        return playMode;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PodcastPreferencesFragment mPrefsFragment = new PodcastPreferencesFragment();
        // replace, not add, so a fragment restored into the container after recreation is swapped
        // for the new one instead of stacked.
        transaction.replace(R.id.podcast_pref_content, mPrefsFragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // May be null when no toolbar was found and the theme supplies no action bar, hence the
        // check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Only the up arrow finishes; the item still goes to the superclass afterwards.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(PodcastPreferences.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
