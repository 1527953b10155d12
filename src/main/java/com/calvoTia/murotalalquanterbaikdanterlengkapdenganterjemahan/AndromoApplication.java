/*
 * Application subclass that loads multidex in attachBaseContext, then in onCreate caches the
 * application context and resources in static fields, touches the early singleton holders,
 * configures and starts Flurry analytics with an AnalyticsListener, initializes AdManager and
 * touches the late singleton holders, in that sequence.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private RefWatcher watcher;

	static private Context appContext;
	static private Resources appResources;

	/**
	 * Returns null until onCreate has run, since that is the only place the field is set.
	 */
	static public Context getAppContext() { return appContext; }


	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// Installed here, before onCreate runs, so classes in secondary dex files can be loaded
		// during startup.
		android.support.multidex.MultiDex.install(this);
	}

	@Override public void onCreate() {
		super.onCreate();

		watcher = RefWatcher.DISABLED;

		appResources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		EarlyInitializer early1 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early2 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early3 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early4 = EarlyInitializer.Holder.INSTANCE;

		FlurryAgent.setVersionName("5.0.14");
		FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
		flurryBuilder.withLogEnabled(false);
		flurryBuilder.withLogLevel(Log.VERBOSE);
		flurryBuilder.withListener(new AnalyticsListener());
		flurryBuilder.build(this, "YOUR_FLURRY_API_KEY");

		AdManager.initialize();

		LateInitializer late1 = LateInitializer.Holder.INSTANCE;
		LateInitializer late2 = LateInitializer.Holder.INSTANCE;
	}
}
