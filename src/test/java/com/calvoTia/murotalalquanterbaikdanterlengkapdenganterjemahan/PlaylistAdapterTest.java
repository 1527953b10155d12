/*
 * Lays out PlaylistAdapter in a RecyclerView and checks the rows it binds from the Audio133004
 * screen's resource arrays, which row is marked current, and what taps and long presses report.
 * The playlist is built with fromResources from the four track arrays, with its current index set
 * to 1. Both listeners append to one list, so the order of the calls is checked as well.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTheScreensTracksAndReportTapsAndMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity, R.array.Audio133004_track_files,
                R.array.Audio133004_track_titles, R.array.Audio133004_track_descriptions, R.array.Audio133004_track_types).build();
        // Index 1 is current, so row 1 must be activated and row 0 must not be.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<String>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.PlaylistItemListener() {
            @Override
            public void onItemClick(int index) {
                calls.add("click " + index);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int index) {
                calls.add("menu " + index);
            }
        }, playlist, R.layout.audio_list_row_audio133004));
        activity.setContentView(list);
        // An explicit measure and layout at 480x800 makes the RecyclerView create its rows without
        // a window pass; the arrays give two tracks, so there are two rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Audio133004 track 2", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("Second track of Audio133004", ((TextView) second.findViewById(R.id.description)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        // A tap on row 1 reports index 1 to the item listener, and a long press on row 0 reports
        // index 0 to the context-menu listener.
        second.performClick();
        list.getChildAt(0).performLongClick();
        assertEquals("[click 1, menu 0]", calls.toString());
    }
}
