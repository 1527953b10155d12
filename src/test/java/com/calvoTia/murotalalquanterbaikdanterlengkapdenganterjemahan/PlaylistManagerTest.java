/*
 * Walks every "_PlaylistManager" service in the manifest through load, expand and save, reload, a
 * corrupt file and a cancel, and checks the broadcasts from each step. handle() clears the
 * recorded broadcasts, runs the manager's onHandleIntent directly on the test thread, and
 * condenses what it sent into "ACTION STATUS" lines. Each manager's playlist is set and read
 * through static methods that playlistMethod finds by reflection. The order is needed: seed an
 * empty playlist, expand it, set null, then load it back from the saved file. The second test
 * covers staleness, a missing file name and cancels, on one screen.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PACKAGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan";
    /**
     * Extra keys share this prefix across all managers, while the action names carry the screen.
     */
    static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    static Intent load(String screen, long maxAge) {
        // The file name is screen + "_playlist.json"; a saved file older than maxAge is reported
        // as STALE, as the second test shows.
        return new Intent(PACKAGE + "." + screen + ".PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screen sends it: its four track arrays, saved afterwards. */
    Intent expand(String screen) {
        Intent intent = new Intent(PACKAGE + "." + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, screen Audio133004 with "TITLES" looks up array
            // Audio133004_track_titles under extra TITLES_RES_ID, and "TRACK_TYPES" maps to
            // Audio133004_track_types.
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", PACKAGE));
        }
        return intent;
    }

    /** Has the manager handle the intent; returns its broadcasts as "ACTION STATUS", one a line. */
    String handle(IntentService manager, Intent intent) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is not public, so it is reached by reflection. Calling it directly runs
        // the work at once, so every broadcast is recorded by the time it returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        StringBuilder broadcasts = new StringBuilder();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Only the part of the action after its last dot is kept. For example, an action
            // ending ".PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", and lines are joined with "\n".
            broadcasts.append(broadcasts.length() > 0 ? "\n" : "").append(action.substring(action.lastIndexOf('.') + 1))
                    .append(status != null ? " " + status : "");
        }
        return broadcasts.toString();
    }

    /** The manager's static method that takes (or, with null, returns) its current playlist. */
    static Method playlistMethod(Class<?> manager, Class<?>... parameters) {
        // Takes the first static method whose parameter types match exactly. With no parameters it
        // must also return Playlist, so any other static no-argument method is skipped.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && java.util.Arrays.equals(method.getParameterTypes(), parameters)
                    && (parameters.length > 0 || method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(manager + " has no playlist setter or getter");
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensTracks() throws Exception {
        // GET_SERVICES fills in the manifest's service entries; managers are recognised by their
        // class-name suffix.
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        int managers = 0;
        for (ServiceInfo service : services) {
            if (!service.name.endsWith("_PlaylistManager")) {
                continue;
            }
            managers++;
            Class<?> type = Class.forName(service.name);
            String screen = type.getSimpleName().replace("_PlaylistManager", "");
            IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            // No file has been saved yet, so the first load reports NOT_FOUND.
            assertEquals(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", handle(manager, load(screen, ONE_DAY)));

            // The screen hands the manager a playlist with no tracks yet, then asks it to expand.
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
            seed.id = screen + "/playlist";
            // The setter is static, so it is invoked with a null receiver.
            playlistMethod(type, Playlist.class).invoke(null, seed.build());
            // SAVE_AFTER_EXPANDING makes the expand broadcast be followed by a save broadcast, in
            // that order.
            assertEquals(screen, "PLAYLIST_EXPANDED\nPLAYLIST_SAVED", handle(manager, expand(screen)));
            Playlist expanded = (Playlist) playlistMethod(type).invoke(null);
            assertEquals(screen + "/playlist", expanded.id);
            assertEquals(2, expanded.size());
            assertEquals(screen + " track 2", expanded.getItem(1).title);
            assertEquals("Second track of " + screen, expanded.getItem(1).description);
            // Every screen's arrays are checked to hold two tracks, the second an asset named
            // "tone.wav".
            assertEquals("tone.wav", expanded.getUri(1));
            assertTrue(expanded.getItem(1).isAsset());
            assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

            // The cast to Object passes null as the one argument instead of as a null varargs
            // array.
            playlistMethod(type, Playlist.class).invoke(null, (Object) null);
            assertEquals(screen, "PLAYLIST_LOADED", handle(manager, load(screen, ONE_DAY)));
            assertTrue(screen, ((Playlist) playlistMethod(type).invoke(null)).matches(expanded));

            // A saved file that holds no playlist is an error, not a load that never ends.
            java.nio.file.Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "[".getBytes());
            assertEquals(screen, "PLAYLIST_NOT_LOADED ERROR_LOADING", handle(manager, load(screen, ONE_DAY)));

            // An expand that a cancel overtook is reported once, as cancelled.
            manager.onStartCommand(new Intent(PACKAGE + "." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            assertEquals(screen, "ERROR CANCELLED_EXPANDING", handle(manager, expand(screen)));
        }
        // The count is exact, so adding or removing a manager service changes this number.
        assertEquals(116, managers);
    }

    @Test
    public void staleFilesMissingNamesAndCancelsAreReported() throws Exception {
        Audio133004_PlaylistManager manager = Robolectric.buildService(Audio133004_PlaylistManager.class).create().get();
        Audio133004_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio133004/playlist", null).build());
        // Expanding and saving creates the file; its modification time is then set two days back,
        // past the one-day limit.
        handle(manager, expand("Audio133004"));
        File saved = new File(app.getFilesDir(), "Audio133004_playlist.json");
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(manager, load("Audio133004", ONE_DAY)));

        // With no FILENAME, the load answers ERROR ERROR_LOADING rather than PLAYLIST_NOT_LOADED.
        Intent noFile = load("Audio133004", ONE_DAY).putExtra(EXTRA + "FILENAME", (String) null);
        assertEquals("ERROR ERROR_LOADING", handle(manager, noFile));

        manager.onStartCommand(new Intent(PACKAGE + ".Audio133004.PlaylistManager.action.CANCEL"), 0, 1);
        // After a CANCEL, a load reports CANCELLED_LOADING even with a max age of 0, and the next
        // expand still starts with a cancelled report; only its first line is checked.
        assertEquals("ERROR CANCELLED_LOADING", handle(manager, load("Audio133004", 0L)));
        assertTrue(handle(manager, expand("Audio133004")).startsWith("ERROR CANCELLED_EXPANDING"));
    }
}
