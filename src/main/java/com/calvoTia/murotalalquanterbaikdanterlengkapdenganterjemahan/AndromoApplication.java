package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
	private a watcher;

	static private Context appContext;
	static private Resources appResources;

	/**
	 * Returns null until onCreate has run.
	 */
	static public Context getAppContext() { return appContext; }


	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// MultiDex must be installed right after super.attachBaseContext and before any class from
		// a secondary dex file loads; onCreate would be too late.
		android.support.multidex.MultiDex.install(this);
	}

	@Override public void onCreate() {
		super.onCreate();

		watcher = a.a;

		// These statics are set before any initializer below runs, so those initializers can
		// already call getAppContext.
		appResources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		EarlyInitializer early1 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early2 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early3 = EarlyInitializer.Holder.INSTANCE;
		EarlyInitializer early4 = EarlyInitializer.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.14");
		com.flurry.android.a.a_2 flurryBuilder = new com.flurry.android.a.a_2();
		flurryBuilder.b = false;
		flurryBuilder.c = 2;
		com.flurry.android.a.a_2.a = new AnalyticsListener();
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d,
				flurryBuilder.e, flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this,
				"YOUR_FLURRY_API_KEY");

		AdManager.initialize();

		LateInitializer late1 = LateInitializer.Holder.INSTANCE;
		LateInitializer late2 = LateInitializer.Holder.INSTANCE;
	}
}
