/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread, while a cancel request is acted on in onStartCommand. A load reads a file through
 * a PlaylistLoader, checks its age and, on success, stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that one plus four string-array resources,
 * replaces it, and can then save it. Each step records its PlaylistStatus both in the status field
 * and in shared preferences under "STATUS", so the static readStatus and is* helpers can report
 * progress to other components. Every outcome is announced by a broadcast in the default category.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162623_PlaylistManager extends IntentService {
    // Playlist currently loaded.
    private static Playlist currentPlaylist = null;

    // Whether the service is loading, expanding or saving, and how it ended.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set once a cancel request has been received.
    private volatile boolean cancelled = false;

    // Used to load/save a playlist to local storage.
    private volatile Playlist.PlaylistLoader storage = null;

    // Expands the current playlist with the tracks from resource arrays.
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio162623_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio162623_PlaylistManager");
    }

    /**
     * The static field is shared by every instance and outlives the service. It is null until a
     * load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads the playlist stored in the given file; returns null if it is
    // missing, stale or could not be read.
    private Playlist loadPlaylist(String playlistfile, long start) {
        // start is the maximum age in milliseconds; 0 or less turns the age check off. On cancel
        // status stays LOADING, on a failed read it is ERROR_LOADING, and null is returned.
        Playlist playlist = null;
        // The field is replaced on each load so that onStartCommand and onDestroy can cancel the
        // loader that is actually in use.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age. For example, with start 86400000 (one day) and a file timestamp
                // 90000000 ms before now, age exceeds start and the result is STALE with a null
                // playlist. A timestamp in the future gives a negative age and is also STALE. With
                // start 0, any timestamp is accepted as FRESH.
                long now = System.currentTimeMillis();

                storage.load(this, playlistfile);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;

                    if (start > 0 && (age < 0 || age > start)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * the service is not running. It gives UNKNOWN if nothing was ever written. The last value
     * written stays after the service stops, so an interrupted run can leave LOADING or EXPANDING
     * behind. Enum valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the given playlist to local storage and broadcasts the result.
    private void savePlaylist(Playlist playlist, String playlistfile) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING, and the
        // error broadcast carries FILENAME only when the name is not null.
        if (playlist == null || playlistfile == null
                || "".equals(playlistfile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistfile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader is kept in storage, but onDestroy skips cancelling it while status is
        // SAVING, so a save already under way is allowed to finish.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage != null) {
            try {
                storage.save(this, playlistfile);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistfile, null);
                return;
            }

            // SAVED is set only after save returns without an IOException. The PLAYLIST_SAVED
            // broadcast then carries the file name.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                    playlistfile);
            sendBroadcast(intent);
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so every caller sets the failing status
     * before calling this. FILENAME and PLAYLIST_ID are added only when the caller has them.
     */
    private void broadcastError(String playlistfile, String playlistuid) {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                status.name());

        if (playlistfile != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                    playlistfile);
        }

        if (playlistuid != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                    playlistuid);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status. EXPANDING makes isExpanding, isLoading and isSaving
     * all return true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels a loader only while it is loading or saving and status is
        // not SAVING. An expander is cancelled only while it is pending or running.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist expanded = null;
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistfile = intent
                        .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long start = intent.getLongExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name ends the request with ERROR_LOADING before any file
                // is opened.
                if (playlistfile == null || "".equals(playlistfile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistfile, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistfile, start);

                // Cancellation is checked before the result, so a cancel that arrives after the
                // file was read still discards the playlist. In that case CANCELLED_LOADING
                // overwrites FRESH.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistfile, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                                playlistfile);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcast.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                            playlistfile);
                    sendBroadcast(broadcast);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand works on the playlist already loaded. With none loaded, the request
                // ends with ERROR_EXPANDING and an error broadcast holding only STATUS.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistuid = playlist.id;

                    // Each id defaults to 0 and must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id that does not.
                    int filesId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistfile = intent
                            .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when SAVE_AFTER_EXPANDING is true and the name is
                    // not the empty string. A null name passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = ((!"".equals(playlistfile)) && intent
                            .getBooleanExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander takes the id and title from the current playlist,
                            // and the remaining metadata is copied onto it below. It is stored in
                            // the field so that a cancel from onStartCommand can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }

                            if (expander != null) {
                                String files[] = resources.getStringArray(filesId);
                                String titles[] = resources
                                        .getStringArray(titlesId);
                                String descriptions[] = resources
                                        .getStringArray(descriptionsId);
                                String tracktypes[] = resources
                                        .getStringArray(tracktypesId);

                                // The volatile field is read once into a local, so every following
                                // step uses the same expander object.
                                Playlist.PlaylistExpander current = expander;
                                current.description = playlist.description;
                                current.category = playlist.category;
                                current.author = playlist.author;
                                current.image = playlist.image;

                                // build produces a new Playlist, and currentPlaylist is left
                                // unchanged until the result is checked below.
                                expanded = current.expand(files, titles,
                                        descriptions, tracktypes).build();
                            }
                        }
                    }

                    // A cancel reported by the expander takes precedence over a built result, and
                    // the built playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistuid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // is sent, and the broadcast carries its id.
                            currentPlaylist = expanded;
                            broadcast.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, playlistfile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistuid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is at this moment. If none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the loader or expander that the worker is busy with. The cancelled flag is never
        // reset, so every later request this instance handles also sees it as set.
        if (intent != null
                && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent is
            // still passed to super and queued, but onHandleIntent matches no branch for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
