package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override: this fragment does nothing when onCreatePreferences is called.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }
}
