/*
 * Stand-in for the leak watcher (obfuscated as com.squareup.a.a), which no registry serves under
 * this name. Only the member the app reads: the disabled watcher, which watches nothing.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
