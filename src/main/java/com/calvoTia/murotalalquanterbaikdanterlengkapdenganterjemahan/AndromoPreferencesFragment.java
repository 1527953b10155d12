package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Empty override: this fragment does nothing when a() is called.
	 */
	@Override
	public final void a() { }
}
