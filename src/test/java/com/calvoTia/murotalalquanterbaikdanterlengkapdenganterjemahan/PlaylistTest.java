/*
 * Checks how a Playlist moves between tracks under each repeat and shuffle mode, how its expander
 * and loader answer cancels and bad input, and that an AudioItem comes back whole from a Parcel.
 * Every check that needs a list gets a fresh one from threeTracks, so no test shares playlist
 * state with another.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Gives the loader a real files directory to write into and read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel, with one entry per track: file, title, an empty third value,
     * and a kind. Index 0 is an asset, 1 a remote file and 2 a stream, which is the track the
     * parcel test picks.
     */
    static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("id", "title").expand(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "stream"}).build();
    }

    @Test
    public void advancingFollowsRepeatAndShuffleModes() {
        Playlist playlist = threeTracks();
        // From a fresh list, one manual advance is expected to land on index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last index returns false and leaves the
        // index where it was.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all-tracks repeat the index wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // With one-track repeat an automatic advance stays on index 1, but a manual one still
        // moves on to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled, the list plays each track once, starting from the current one, then stops.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            // Set.add returns false for an index already seen, so a track played twice fails here.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // The shuffled order is expected to differ from the order of a freshly built list.
        assertFalse(playlist.hasSameOrder(threeTracks()));
    }

    @Test
    public void expanderAndLoaderReportCancelsAndBadInput() throws Exception {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        cancelled.cancel();
        // Once cancelled, the expander's build is expected to give null even though its input is
        // valid.
        assertNull(cancelled.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        // A track kind outside the known ones makes the build give null.
        assertNull(new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"video"}).build());

        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"));
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The file is not JSON, so the loader is expected to report a failure and hand out no
        // playlist.
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(app));

        new Playlist.PlaylistLoader(threeTracks()).save(app, "saved.json");
        loader = new Playlist.PlaylistLoader();
        // The state is set to cancelled before load, so a valid saved file still yields no
        // playlist.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "saved.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void itemsSurviveAParcelAndOnlyRemoteTracksMakeAListExpandable() {
        AudioItem item = threeTracks().getItem(2);
        // The artist is set after the build so the parcel check covers a field the expander did
        // not fill.
        item.artist = "Reciter";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset before reading the item back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("Reciter", copy.artist);
        // Item 2 was built with the kind "stream", so the copy must still be a live stream and
        // must not be cacheable.
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isCacheable());

        // The test expects false for this screen's track type and track file arrays.
        assertFalse(Playlist.isExpandable(app, R.array.Audio133004_track_types, R.array.Audio133004_track_files));
    }
}
