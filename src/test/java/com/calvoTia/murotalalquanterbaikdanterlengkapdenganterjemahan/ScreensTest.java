/*
 * Starts each Audio entry of the launcher and runs it through one job after another, from showing
 * its playlist to refresh, broadcast receivers and an early stop. setUp gives every media source a
 * fixed length, runs async tasks inline and binds one shared AudioService and the cache service.
 * Screen.run drains the main looper and started services: player starts go to that one shared
 * service controller, and other service intents are kept for later jobs. Jobs run in a fixed order
 * on the same screen and rely on what earlier jobs left, such as track 1 playing, and each failure
 * is collected so that one broken screen does not hide the others.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the jobs of every audio screen that the launcher lists, through the screen's own code: its
 * playlist, playing through AudioService, the player controls, shuffle and repeat, track info,
 * ringtone and share. A failure names the screen and the job.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One player serves every screen in turn; it is stopped after each screen's jobs rather than
     * rebuilt.
     */
    ServiceController<AudioService> player;
    /**
     * Raised before each startCommand so that no two commands share a start id.
     */
    int startId;

    /** One screen, started from the launcher, with the titles of its tracks. */
    class Screen {
        final String name;
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final String[] titles;
        /** The services other than the player that the screen started. */
        final List<Intent> started = new ArrayList<>();

        Screen(String name, Intent start) throws Exception {
            this.name = name;
            // The activity class is read from the launcher's intent by name, and setup takes it
            // through create, start and resume.
            controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                    .asSubclass(Activity.class), start).setup();
            activity = controller.get();
            // getIdentifier returns 0 when the screen has no "_track_titles" array, and
            // getStringArray then throws, which counts as a failed start.
            titles = app.getResources().getStringArray(
                    app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
            // Lets the screen's first playlist load and player start finish before any job runs.
            run();
        }

        /** Lets the main thread and the player run what the screen has asked for. */
        void run() {
            // Idling first runs work the screen has posted, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every started service. Player intents go to the shared controller; all other
            // intents are kept in started for the ringtone and refresh jobs.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    player.withIntent(intent).startCommand(0, ++startId);
                    // The command may post more work to the main thread, so the looper is idled
                    // again before the next intent.
                    shadowOf(Looper.getMainLooper()).idle();
                } else {
                    started.add(intent);
                }
            }
        }

        <T extends View> T view(int id) {
            return activity.findViewById(id);
        }

        View row(int index) {
            // Gives null for a row that is not laid out, and the job then fails with a
            // NullPointerException.
            return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
        }

        void click(int id) {
            view(id).performClick();
            run();
        }

        void menu(int id) {
            shadowOf(activity).clickMenuItem(id);
            run();
        }

        /** Chooses the item with the given title in a track's context menu. */
        void contextMenu(int index, int titleId) {
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The row fills a real menu through the screen's own context menu code, so the item
            // chosen is the one the screen built.
            row(index).createContextMenu(menu);
            String title = activity.getString(titleId);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Titles are CharSequences, so they are compared by content.
                if (title.contentEquals(item.getTitle())) {
                    activity.onContextItemSelected(item);
                    run();
                    return;
                }
            }
            throw new AssertionError("no context menu item " + title);
        }

        /** The player plays the track, and the controls and the title show it. */
        void assertPlaying(int index) {
            // Checks the player and the screen together: the player's current title, the pause and
            // play buttons, and the title view.
            assertTrue("player plays", player.get().isPlaying());
            assertEquals("player's track", titles[index], player.get().getCurrentItem().title);
            assertEquals("pause shown", View.VISIBLE, view(R.id.pause).getVisibility());
            assertEquals("play hidden", View.GONE, view(R.id.play).getVisibility());
            assertEquals("title shown", titles[index], ((TextView) view(R.id.track_title)).getText().toString());
        }

        /** What an indicator shows: its picture and its tint. */
        Object look(int id) {
            ImageView indicator = view(id);
            // Joins the drawable's resource id and the color filter into one string, so two looks
            // are equal only when both picture and tint are the same.
            return shadowOf(indicator.getDrawable()).getCreatedFromResId() + " " + indicator.getColorFilter();
        }
    }

    interface Job {
        void run(Screen screen) throws Exception;
    }

    @Before
    public void setUp() {
        // Every media source reports a length of 3000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Async tasks run on the calling thread, so their results are there as soon as the
        // screen's call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = bindServices(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage and these two permissions let the ringtone job get as far as
        // starting its service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    /**
     * Creates the player and the offline cache and hands their binders to the screens' and the
     * player's bindService calls; returns the player.
     */
    static ServiceController<AudioService> bindServices(Application app) {
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // The cache service is bound by intent and the player by component name; both binders come
        // from services built once for the whole test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        return player;
    }

    /**
     * Starts each audio screen from the launcher and runs its jobs one after the other; fails with
     * every screen and job that failed.
     */
    @Test
    public void everyAudioScreenDoesItsJobs() throws Exception {
        String[] classes = app.getResources().getStringArray(R.array.launcher_classes);
        // The list position and the index into launcher_classes are used as the same number, so
        // both follow the same order.
        ListView launcher = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        List<String> failures = new ArrayList<>();
        int screens = 0;
        for (int position = 0; position < classes.length; position++) {
            // Only launcher entries whose class name starts with "Audio" are treated as audio
            // screens.
            if (!classes[position].startsWith("Audio")) {
                continue;
            }
            screens++;
            // The view is null and the row id is the position; the click is expected to start the
            // screen's activity.
            launcher.performItemClick(null, position, position);
            Screen screen;
            try {
                // Anything thrown while building the screen, including a missing titles array, is
                // recorded as a failed start and the screen's jobs are skipped.
                screen = new Screen(classes[position], shadowOf(app).getNextStartedActivity());
            } catch (Throwable e) {
                failures.add(classes[position] + " starts: " + e);
                continue;
            }
            // The order matters: the tap job leaves track 1 playing, the controls job starts from
            // there, and the shuffle and repeat job starts from where the controls job ends.
            run(screen, "shows its playlist", this::showsItsPlaylist, failures);
            run(screen, "plays a tapped track", this::playsATappedTrack, failures);
            run(screen, "controls", this::controlsDriveThePlayer, failures);
            run(screen, "shuffle and repeat", this::shuffleAndRepeatSetThePlayerAndTheIndicators, failures);
            run(screen, "track info", this::trackInfoShowsTheTrackTitle, failures);
            run(screen, "set as ringtone", this::ringtoneServiceGetsTheTrack, failures);
            run(screen, "share", this::shareOffersTheTrackTitle, failures);
            run(screen, "refresh", this::refreshExpandsThePlaylistAgain, failures);
            run(screen, "own broadcasts only", this::receivesOnlyTheAppsBroadcasts, failures);
            run(screen, "early stop", this::bindsAgainAfterAnEarlyStop, failures);
            // Tears the screen down and stops the shared player with its own stop action, so the
            // next screen starts with nothing playing.
            screen.controller.pause().stop().destroy();
            player.withIntent(new Intent(player.get().getStopAction())).startCommand(0, ++startId);
        }
        // Guards against passing with no screen checked at all.
        assertTrue("no audio screen in the launcher", screens > 0);
        // Joins every failure, one per line, into the message.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    static void run(Screen screen, String job, Job check, List<String> failures) {
        try {
            // Catching Throwable takes assertion errors as well as runtime errors, so the jobs
            // after a failed job still run.
            check.run(screen);
        } catch (Throwable e) {
            failures.add(screen.name + " " + job + ": " + e);
        }
    }

    void showsItsPlaylist(Screen screen) {
        // At least two tracks are needed, because later jobs use rows 0 and 1.
        assertTrue(screen.titles.length > 1);
        for (int i = 0; i < screen.titles.length; i++) {
            assertTrue("row " + i, texts(screen.row(i)).contains(screen.titles[i]));
        }
    }

    void playsATappedTrack(Screen screen) {
        screen.row(1).performClick();
        // The tap is followed by run so that the player's start intent reaches the shared player.
        screen.run();
        screen.assertPlaying(1);
    }

    void controlsDriveThePlayer(Screen screen) {
        screen.click(R.id.pause);
        assertTrue("player paused", player.get().isPaused());
        assertEquals("play shown", View.VISIBLE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.play);
        screen.assertPlaying(1);
        // Previous from track 1 must give track 0, and next must bring back track 1.
        screen.click(R.id.prev);
        screen.assertPlaying(0);
        screen.click(R.id.next);
        screen.assertPlaying(1);
    }

    void shuffleAndRepeatSetThePlayerAndTheIndicators(Screen screen) {
        // The indicator's look with shuffle off, which the off state must match again at the end.
        Object shuffleOff = screen.look(R.id.indicator_shuffle);
        screen.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertNotEquals("shuffle indicator on", shuffleOff, screen.look(R.id.indicator_shuffle));
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals("shuffle indicator off", shuffleOff, screen.look(R.id.indicator_shuffle));

        Object repeatOff = screen.look(R.id.indicator_repeat);
        screen.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertNotEquals("repeat indicator on", repeatOff, screen.look(R.id.indicator_repeat));
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        // With all-tracks repeat on, next is expected to give track 0.
        screen.click(R.id.next);
        screen.assertPlaying(0);
        screen.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        assertEquals("repeat indicator off", repeatOff, screen.look(R.id.indicator_repeat));
    }

    void trackInfoShowsTheTrackTitle(Screen screen) {
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        // The newest dialog is the one the track info item opened; it is dismissed so later jobs
        // start without it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != null && dialog.isShowing());
        assertTrue("title in the dialog", texts(dialog.getWindow().getDecorView()).contains(screen.titles[1]));
        dialog.dismiss();
    }

    void ringtoneServiceGetsTheTrack(Screen screen) {
        screen.contextMenu(1, R.string.audio_context_menu_ringtone);
        assertTrue("service started", screen.started.size() > 0);
        // The newest intent kept by run that was not for the player.
        Intent intent = screen.started.get(screen.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The track is found by its type among the extras, whatever key holds it.
        assertEquals(screen.titles[1], item(intent.getExtras()).title);
    }

    void shareOffersTheTrackTitle(Screen screen) {
        screen.contextMenu(1, R.string.audio_context_menu_share);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("activity started", intent);
        // A chooser wraps the share intent in EXTRA_INTENT, so that inner intent is the one
        // checked.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertTrue("title shared", intent.getStringExtra(Intent.EXTRA_TEXT).contains(screen.titles[1]));
    }

    /** Refresh has the screen's own manager expand its four track arrays again; the list shows the result. */
    void refreshExpandsThePlaylistAgain(Screen screen) throws Exception {
        screen.menu(R.id.refresh);
        // Refresh is expected to start the screen's own manager, named by the package, the screen
        // name and "_PlaylistManager".
        Intent expand = screen.started.get(screen.started.size() - 1);
        assertEquals(PlaylistManagerTest.PACKAGE + "." + screen.name + "_PlaylistManager", expand.getComponent().getClassName());
        PlaylistManagerTest managerTest = new PlaylistManagerTest();
        Intent expected = managerTest.expand(screen.name);
        assertEquals(expected.getAction(), expand.getAction());
        // Only the extras that the expected intent carries are compared; other extras in the
        // started intent are not checked.
        for (String extra : expected.getExtras().keySet()) {
            assertEquals(extra, expected.getExtras().get(extra), expand.getExtras().get(extra));
        }
        // The manager is built from the started intent's class and handed that intent directly;
        // the result must name the expand and the save, in that order.
        IntentService manager = (IntentService) Robolectric.buildService(
                Class.forName(expand.getComponent().getClassName()).asSubclass(Service.class)).create().get();
        assertEquals("PLAYLIST_EXPANDED\nPLAYLIST_SAVED", managerTest.handle(manager, expand));
        // Lets the screen take in the new playlist before its rows are read.
        screen.run();
        Playlist expanded = (Playlist) PlaylistManagerTest.playlistMethod(manager.getClass()).invoke(null);
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.view(R.id.recycler)).getAdapter();
        assertEquals(screen.titles.length, list.getItemCount());
        for (int i = 0; i < screen.titles.length; i++) {
            // assertSame needs the list to show the very items of the expanded playlist, not equal
            // copies.
            assertSame("row " + i + " of the expanded playlist", expanded.getItem(i), list.getItem(i));
        }
        showsItsPlaylist(screen);
    }

    /** Stopped before the player connects, the screen lets its binding go and binds again at its next start. */
    void bindsAgainAfterAnEarlyStop(Screen screen) {
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // A second instance is created, started and stopped without idling, so it stops before its
        // player binding can connect.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screen.activity.getClass(),
                screen.activity.getIntent()).create().start().stop();
        // After that stop, the number of bound connections must be back where it was.
        assertEquals("binding let go", bound, shadowOf(app).getBoundServiceConnections().size());
        early.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting again and idling must add exactly one bound connection.
        assertEquals("bound again", bound + 1, shadowOf(app).getBoundServiceConnections().size());
        // Stopped and destroyed so this extra instance leaves no binding behind.
        early.stop().destroy();
    }

    /** The screen's player, ringtone and playlist receivers are not open to other apps. */
    void receivesOnlyTheAppsBroadcasts(Screen screen) {
        int receivers = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // Nested and anonymous classes have names that begin with their outer class name, so
            // this counts the receivers that the screen's own code registered.
            if (registered.broadcastReceiver.getClass().getName().startsWith(screen.activity.getClass().getName())) {
                receivers++;
                assertTrue(registered.broadcastReceiver + " not exported",
                        (registered.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
            }
        }
        // Exactly three such receivers must be registered, and each must carry
        // RECEIVER_NOT_EXPORTED.
        assertEquals("receivers", 3, receivers);
    }

    /** The AudioItem among the extras. */
    static AudioItem item(Bundle extras) {
        // Returns the first AudioItem value found among the keys and throws if there is none.
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof AudioItem) {
                return (AudioItem) extras.get(key);
            }
        }
        throw new AssertionError("no track in " + extras);
    }

    /** The texts of the view and the views in it. */
    static String texts(View view) {
        // A TextView gives its own text and a newline without looking inside it; a ViewGroup gives
        // the texts of its children in order; any other view gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
