package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.Bundle;

/** The settings that PodcastPreferences shows: the default play mode. */
public class PodcastPreferencesFragment extends AndromoPreferencesFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
