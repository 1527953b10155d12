/*
 * Stand-in for the analytics SDK (its obfuscated entry class com.flurry.android.a), which no
 * registry serves under these names. Only the members the app calls: it starts a session in
 * memory, tells the listener, keeps the last event logged, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class a {
    /** The SDK release the app says it was built for. */
    public static String version;
    /** The running session's API key and application context; null until a session starts. */
    public static String apiKey;
    public static Context context;

    private a() {
    }

    public static void a(String releaseVersion) {
        version = releaseVersion;
    }

    /** Starts the session with the options of an {@link a_2} and tells the listener. */
    public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean includeBackgroundSessions,
            int performanceMetrics, Context appContext, String key) {
        context = appContext.getApplicationContext();
        apiKey = key;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** The last event logged, and its parameters; sent nowhere. */
    public static String lastEvent;
    public static Map<String, String> lastEventParameters;

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> parameters) {
        lastEvent = event;
        lastEventParameters = parameters;
    }

    public interface Listener {
        void onSessionStarted();
    }

    /** A session's options, set field by field before the session starts. */
    public static final class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public int h;
    }
}
