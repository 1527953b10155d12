package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A playlist: its header (id, title, asset folder, ...), its tracks, the current track, and the
 * shuffle and repeat modes that decide where advancing goes. PlaylistExpander builds one from a
 * screen's track arrays; PlaylistLoader saves it as JSON in the app's files folder and loads it.
 */
public class Playlist {

    /** SEQUENTIAL plays the tracks in list order, SHUFFLE in the order {@link #shuffle} made. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What is played again: nothing, the current track when it ends, or the list when it ends. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist advances: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Where a playlist comes from: AUTOMATIC ones are built from the app's track resources. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String info;
    public String category;
    public String version;
    /** The assets folder that asset tracks' urls are relative to; none when null or empty. */
    public String folder;
    /** The class name of the screen that shows the playlist. */
    public String className;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state when a screen last handed the playlist to it; the screens save it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order: order[i] is the index of the i-th track; list order until shuffled. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the track at index, or null when index is out of range. */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this url, or -1. */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index; -1 before one is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when other has the same id and the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when other plays its tracks in the same order as this one. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        final Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK stays current.
     * Past the last track the list starts again under ALL_TRACKS; otherwise nothing changes and
     * false is returned. With no current track, the first in play order becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int next = position() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track the list
     * goes on from its last under ALL_TRACKS; otherwise nothing changes and false is returned.
     */
    public boolean previous() {
        int previous = position() - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /** The current track's place in play order, or -1. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * True when the track arrays hold a track that is not an asset. Such a playlist is expanded
     * and saved by the screen's playlist manager; the others are built on the spot.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (!AudioItem.Type.ASSET.name().equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist with its header and modes from the track arrays: one track per file, its
     * title, description and type (asset, remote or stream) at the same index. Runs on a worker
     * thread and stops early when another thread calls {@link #cancel}.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String image;
        public String info;
        public String category;
        public String version;
        public String folder;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private State state = State.PENDING;

        /** An expander for the playlist that the given screen shows. */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion; a cancelled expander builds nothing. */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /** Moves on to the given state unless the expander was cancelled. */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Expands the four string arrays with these resource ids. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            final Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
        }

        /** Adds one track per file. A type it does not know, or a missing entry, fails it. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (moveTo(State.RUNNING)) {
                try {
                    for (int i = 0; i < files.length && !isCancelled(); i++) {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US))));
                    }
                    moveTo(State.FINISHED);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    moveTo(State.FAILED);
                }
            }
            return this;
        }

        /** The playlist of the tracks added so far; null when cancelled or failed. */
        public synchronized Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.info = info;
            playlist.category = category;
            playlist.version = version;
            playlist.folder = folder;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files folder and loads one. The loaded file's
     * last-modified time tells its age. Another thread cancels a load by setting state CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, READING, WRITING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader that loads a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isLoading() {
            return state == LoaderState.READING;
        }

        public boolean isSaving() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the named file from the app's files folder. A missing file throws
         * FileNotFoundException; a file that holds no playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.READING;
            final File file = new File(context.getFilesDir(), filename);
            try {
                final InputStream in = new FileInputStream(file);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                final Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = file.lastModified();
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the named file in the app's files folder. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                final byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("image", playlist.image).put("info", playlist.info)
                    .put("category", playlist.category).put("version", playlist.version)
                    .put("folder", playlist.folder).put("className", playlist.className)
                    .put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("title", null),
                        track.optString("description", null), track.optString("url", null),
                        AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            final Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.image = json.optString("image", null);
            playlist.info = json.optString("info", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            final String source = json.optString("source", null);
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            return playlist;
        }
    }
}
