/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Each action arrives as an
 * Intent; onHandleIntent picks the branch and reports the result as a broadcast. The result is
 * also recorded as a PlaylistStatus, kept in memory and in SharedPreferences so other components
 * can poll it through the static is... helpers. The playlist that was loaded or expanded is kept
 * in a static field, so EXPAND and SAVE act on whatever a previous LOAD or EXPAND left there.
 * CANCEL is handled in onStartCommand on the main thread, so it can interrupt work that is already
 * running on the worker.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163041_PlaylistManager extends IntentService {

    public Audio163041_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio163041_PlaylistManager");
    }

    // The currently loaded playlist (can be null)
    private static Playlist _current_playlist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * getStatus reads the persisted copy instead, since static callers have no service instance.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    // Loader and Expander need to be class variables so they can be cancelled
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;

    /**
     * Set when a CANCEL arrives in onStartCommand and read on the worker thread. Nothing in this
     * class sets it back to false.
     */
    private volatile boolean _cancelled;

    /**
     * Static, so the playlist is shared with callers outside the service and outlives any one
     * service instance while the process lives.
     */
    static Playlist get_current_playlist() {
        return _current_playlist;
    }

    static void set_current_playlist(Playlist playlist) {
        _current_playlist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preferences name as setStatus, or this method would never see the
        // stored status.
        SharedPreferences settings = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {

            if (settings.contains("STATUS")) {

                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));

            }

        }

        return status;

    }

    /**
     * Updates the in-memory field first, then the persisted copy, so the error broadcasts and the
     * status checks here see the new value.
     */
    private void setStatus(PlaylistStatus status) {

        _status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager", MODE_PRIVATE
        );

        if (settings != null) {

            SharedPreferences.Editor prefs = settings.edit();

            if (prefs != null) {

                // Store the status
                prefs.putString("STATUS", status.name());

                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                prefs.commit();

            }

        }

    }

    /**
     * Carries the current _status so a receiver can tell which step failed, for example
     * CANCELLED_LOADING or ERROR_SAVING. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent broadcast_intent = new Intent();

        broadcast_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", _status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast_intent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // If the playlist isn't being saved, and the Loader is running (or paused), stop it
        if (_status != PlaylistStatus.SAVING) {

            if (_loader != null) {

                if (_loader.isRunning() || _loader.isPending()) {

                    // Loader is running or paused, so stop it
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

            }

        }

        // If Expander is running then stop it
        if (_expander != null) {

            if (_expander.isRunning() || _expander.isPending()) {

                _expander.cancel();

            }

        }

        super.onDestroy();

    }

    /**
     * IntentService calls this on its worker thread with one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before the filename is checked, so pollers see a request in
                // progress even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                // Get the name of the file to load
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

                // Get the maximum allowed age in milliseconds of file
                // (set to 1 day in milliseconds by default)
                long max_age_millisecs = intent.getLongExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                ); // time in milliseconds, or 0

                // A null or empty filename skips the load and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist returns null for a cancelled, stale, missing or failed load.
                    // Cancellation is checked first, so a cancelled load is reported as an error
                    // broadcast rather than as NOT_LOADED.
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // If we flagged ourselves as Cancelled, broadcast an error
                    if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcast_intent = new Intent();

                            // Broadcast that the playlist has been loaded
                            broadcast_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the playlist in a class variable
                            set_current_playlist(playlist);
                            broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            // Sent only after set_current_playlist, so a receiver that reads
                            // get_current_playlist on this broadcast gets the new playlist. The
                            // status here is FRESH, set by loadPlaylist.
                            sendBroadcast(broadcast_intent);

                        }

                    } else {

                        // Reached when nothing was cancelled but no playlist came back. The STATUS
                        // extra, for example STALE, NOT_FOUND or ERROR_LOADING, tells the receiver
                        // why.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", _status.name());
                        broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast_intent);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND needs a playlist already held in the static field. Without one, it ends
                // as ERROR_EXPANDING with no extras.
                setStatus(PlaylistStatus.EXPANDING);

                String playlist_id = null;

                Playlist playlist = null;

                Playlist compressed_playlist = get_current_playlist();
                if (compressed_playlist != null) {

                    playlist_id = compressed_playlist.id;

                    // Resource ids of the arrays to expand the playlist from
                    int files_res_id = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    // Each id falls back to 0 when the extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    int titles_res_id = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    int descriptions_res_id = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    int track_types_res_id = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );

                    String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename with the flag set still
                    // requests a save. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean save_after_expanding =
                            (
                                    !"".equals(filename)
                                            && intent.getBooleanExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false
                                    )
                            );

                    // If we are being cancelled then skip the bit where we expand the playlist
                    if (_cancelled) {

                        // A cancel that arrived before expansion starts skips the work entirely
                        // and reports CANCELLED_EXPANDING with the compressed playlist's id.
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, compressed_playlist.id);

                    } else if (compressed_playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Initialise Expander
                            _expander = new Playlist.PlaylistExpander(compressed_playlist.id, compressed_playlist.title);
                            if (_cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                _expander.cancel();
                            }

                            if (_expander != null) {

                                // Get the arrays from the resources file
                                String[] files_array = resources.getStringArray(files_res_id);
                                String[] titles_array = resources.getStringArray(titles_res_id);
                                String[] description_array = resources.getStringArray(descriptions_res_id);
                                String[] track_types_array = resources.getStringArray(track_types_res_id);

                                // Give the Expander the playlist settings, then expand with the arrays
                                Playlist.PlaylistExpander expander = _expander;
                                // Runs synchronously on the worker. A CANCEL arriving meanwhile
                                // calls cancel() on this same expander from the main thread, and
                                // that is detected afterwards through isCancelled().
                                playlist = expander.expand(files_array, titles_array, description_array, track_types_array).build();

                            }

                        }

                    }

                    // A cancel seen before expanding has already been reported above
                    if (_status == PlaylistStatus.CANCELLED_EXPANDING) {

                        // Only the early-cancel branch above can leave this status, because the
                        // EXPAND branch reset it to EXPANDING at its start. That branch has
                        // already broadcast, so the result is just dropped here.
                        playlist = null;

                    } else if (_expander != null && _expander.isCancelled()) {

                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist_id);

                    } else if (playlist != null) {

                        // EXPANDED is set before the optional save, which then moves the status on
                        // to SAVING and finally to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            Intent broadcast_intent = new Intent();

                            // Broadcast that the playlist has been expanded
                            broadcast_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the playlist in a class variable
                            set_current_playlist(playlist);
                            broadcast_intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            sendBroadcast(broadcast_intent);

                        }

                        if (save_after_expanding) {

                            savePlaylist(playlist, filename);

                        }

                    } else {

                        // No cancel happened, but no playlist was built: getResources returned
                        // null or build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever playlist is current. With none held, savePlaylist reports
                // ERROR_SAVING with the given filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        get_current_playlist(),
                        intent.getStringExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"
                        )
                );

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.CANCEL".equals(action)) {

                // Handled in onStartCommand

            }

        }

    }

    /**
     * These checks read the persisted status, so they work from any component without binding to
     * the service. isLoading and isSaving both also count EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoading(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return (
                status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING
        );

    }

    static boolean isSaving(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return (
                status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING
        );

    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the file is not
     * stale; otherwise null. A cancel without an exception leaves the status at LOADING; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long max_age_millisecs) {

        // The age check runs only when max_age_millisecs is above 0, so passing 0 accepts a file
        // of any age. Example: with the default of 86400000 and a file timestamp 129600000 ms
        // before time_now, the age exceeds the limit, so the status becomes STALE and null is
        // returned. A timestamp later than time_now gives a negative age and is also stale.
        Playlist playlist = null;

        _loader = new Playlist.PlaylistLoader();

        if (_loader != null) {

            try {

                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long time_now = System.currentTimeMillis();

                // LOAD IT
                _loader.load(this, filename);

                if (!_loader.isCancelled() && !_loader.hasFailed()) {

                    long milliseconds_old = time_now - _loader.timestamp;

                    // If the age of the file in milliseconds is greater than the max allowed age,
                    // flag it as Stale
                    if (
                            max_age_millisecs > 0
                                    && (milliseconds_old < 0 || milliseconds_old > max_age_millisecs)
                            ) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = _loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }

                } else if (_loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // otherwise every missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Every path ends in exactly one of two outcomes: SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast. A null playlist, or a null or empty filename, goes
     * straight to the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (
                playlist != null
                        && filename != null
                        && !"".equals(filename)
                ) {

            setStatus(PlaylistStatus.SAVING);

            // The saver reuses the _loader field. This is why onDestroy leaves _loader alone while
            // the status is SAVING.
            _loader = new Playlist.PlaylistLoader(playlist);

            if (_loader != null) {

                try {

                    _loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast_intent);

                    // Returning here skips the error reporting that every other path falls through
                    // to.
                    return;

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker. That
     * lets CANCEL reach the loader and expander while an earlier intent is still being processed.
     * The CANCEL intent is still passed to super, so it is also queued, and it does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.CANCEL".equals(action)) {

                _cancelled = true;

                if (_loader != null) {

                    // The loader is cancelled by setting its state directly. loadPlaylist then
                    // sees isCancelled() and returns null.
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (_expander != null) {

                    _expander.cancel();

                }

                // Stop the service
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }


}
