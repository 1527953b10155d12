/*
 * Exercises AudioService, the player, both through the start intents that screens send and through
 * the API its binder exposes, with Robolectric's ShadowMediaPlayer in place of real playback.
 * bind() makes every source report a 3000 ms track, builds the service and takes the AudioService
 * from its binder. send() starts the service with an action and idles the main looper so that
 * preparing, playing and the broadcasts all complete. Broadcasts are read back from the recording
 * application as lists of one extra per action, which lets the tests check the order of state,
 * track and position changes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PKG = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> controller;
    AudioService service;

    @Before
    public void bind() {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay, so a
        // track ends exactly 3000 ms after it starts playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        // The START intent with PLAYER_TYPE 0 goes to onBind. The returned ServiceBinder holds the
        // service in serviceReference, and the tests call it directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get()
                .onBind(new Intent(PKG + "audio.action.START").putExtra(PKG + "extra.PLAYER_TYPE", 0))).serviceReference.get();
    }

    /** A playlist of tracks of one type, as the expander builds it from a screen's arrays. */
    static Playlist playlist(String type, String... urls) {
        // The titles array serves for both titles and descriptions, and every track gets the same
        // type.
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            types[i] = type;
        }
        return new Playlist.PlaylistExpander("list", "List").expand(urls, titles, titles, types).build();
    }

    /** Starts the service with an action, as a screen does, and lets the player run. */
    void send(String action, int trackIndex) {
        // Every start uses id 1. The idle runs the prepare, play and broadcast work posted to the
        // main looper.
        controller.withIntent(new Intent(action).putExtra(PKG + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> broadcasts(String action, String extra) {
        // String.valueOf turns int and string extras alike into text, so for example three
        // TRACK_INDEX values read as "[0, 1, 0]".
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> (PKG + "broadcast." + action).equals(i.getAction()))
                .map(i -> String.valueOf(i.getExtras().get(PKG + "extra." + extra))).collect(Collectors.toList());
    }

    String lastState() {
        List<String> states = broadcasts("STATE_CHANGED", "STATE");
        // Only the most recent state counts here; with no STATE_CHANGED broadcast at all, get
        // throws.
        return states.get(states.size() - 1);
    }

    @Test
    public void playsTrackZeroAndFollowsTheControls() {
        service.setPlaylist(playlist("asset", "tone.wav", "tone.wav", "tone.wav"));
        send(service.getPlayAction(), 0);
        // The first play moves through Preparing to Playing.
        assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        service.seekTo(1200);
        // A seek while paused sends exactly one POSITION_CHANGED, carrying 1200.
        assertEquals("[1200]", broadcasts("POSITION_CHANGED", "SEEK_POSITION").toString());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        // The check is >= because the position keeps moving once playback resumes.
        assertTrue(service.getPosition() >= 1200);

        send(service.getNextAction(), 0);
        assertEquals("Track 1", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        // Next and then previous give the track index sequence 0, 1, 0.
        assertEquals("[0, 1, 0]", broadcasts("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        // Stopping drops the track and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackGoesByTheRepeatMode() {
        // Each line gives the repeat mode, the expected index and the expected last state. Play
        // starts at index 1 of two, and idling 3100 ms lets the 3000 ms track end: OFF stays on 1
        // and stops, ALL_TRACKS wraps to 0, and ONE_TRACK replays 1.
        String[] expected = {"OFF 1 Stopped", "ALL_TRACKS 0 Playing", "ONE_TRACK 1 Playing"};
        for (String line : expected) {
            // A new playlist is made each round so that the index checked belongs to that round
            // only.
            Playlist playlist = playlist("asset", "tone.wav", "tone.wav");
            service.setPlaylist(playlist);
            service.setRepeatMode(Playlist.RepeatMode.valueOf(line.split(" ")[0]));
            send(service.getPlayAction(), 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals(line, service.getRepeatMode() + " " + playlist.getCurrentIndex() + " " + lastState());
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAndStops() {
        String url = "http://127.0.0.1:9/gone.mp3";
        // The remote url fails on setDataSource with the injected exception, and the asset name
        // can't be opened. Both give the same message and a single Stopped state each, with no
        // Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such track"));
        service.setPlaylist(playlist("remote", url));
        send(service.getPlayAction(), 0);
        service.setPlaylist(playlist("asset", "missing.wav"));
        send(service.getPlayAction(), 0);
        assertEquals("[The track is not available, The track is not available]",
                broadcasts("ERROR", "ERROR_MESSAGE").toString());
        assertEquals("[Stopped, Stopped]", broadcasts("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws Exception {
        // A real AudioCacheService is registered as the service that answers a bind to its intent.
        // The player is then rebuilt, so that the new instance's bind reaches this cache.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller.destroy();
        bind();
        shadowOf(Looper.getMainLooper()).idle();
        String saved = "http://127.0.0.1:9/saved.mp3";
        File file = new File(app.getFilesDir(), "saved.mp3");
        assertTrue(file.createNewFile());
        cache.setFilePath(saved, file.getPath());
        cache.setDownloaded(saved, true);
        service.setPlaylist(playlist("remote", "http://127.0.0.1:9/other.mp3", saved));

        // Track 0 has no cached copy, so it streams.
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // A DOWNLOADED broadcast with AUTOPLAY for the saved track moves the player onto that
        // track, playing it from the file instead of streaming.
        app.sendBroadcast(new Intent(PKG + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", saved).putExtra(PKG + "extra.AUTOPLAY", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void startPlaysTheTrackItNamesWhenAskedTo() {
        service.setPlaylist(playlist("asset", "tone.wav", "tone.wav"));
        // START with TRACK_INDEX, AUTOPLAY and SEEK_POSITION plays track 1 from 2000 ms without a
        // separate play action.
        controller.withIntent(new Intent(PKG + "audio.action.START").putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.AUTOPLAY", true).putExtra(PKG + "extra.SEEK_POSITION", 2000)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void theTimeLabelIsWrittenAndBlinksUntilStopped() {
        // Traced: 0 gives "0:00"; 65900 ms is 65 s (the fraction is dropped), giving "1:05";
        // 3723000 ms is 3723 s, which is 1 h, 2 min, 3 s, giving "1:02:03".
        assertEquals("0:00 1:05 1:02:03", TimeFormatter.format(0) + " " + TimeFormatter.format(65900) + " "
                + TimeFormatter.format(3723000));
        int[] ticks = {0};
        BlinkTimer blinker = new BlinkTimer(() -> ticks[0]++);
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Three ticks fall within the first 1600 ms, and none come in the 2000 ms after stop().
        assertEquals(3, ticks[0]);
    }
}
