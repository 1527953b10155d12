package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread
 * and reports each outcome as a broadcast. The status is also persisted in SharedPreferences, so
 * other components can poll it through the static helpers without binding to the service.
 */
public class Audio162579_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the PLAYLIST_STATUS entry; readStatus and setStatus must
     * use the same name.
     */
    private static final String PREFS_NAME =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name. Stored values must keep matching a
     * constant, because readStatus parses them with valueOf.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Actions are matched exactly in onHandleIntent and onStartCommand, so senders must use these
     * strings unchanged.
     */
    private static final String ACTION_LOAD =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.CANCEL";

    private static final String INTENT_PLAYLIST_SAVED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ERROR =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.ERROR";
    private static final String INTENT_PLAYLIST_LOADED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_PLAYLIST_NOT_LOADED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_PLAYLIST_EXPANDED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions (no Audio162579 segment); senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MS =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set only by a CANCEL in onStartCommand, which runs on the main thread while onHandleIntent
     * runs on the worker, so it is volatile. Nothing resets it, so every later LOAD or EXPAND in
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. onDestroy reads it, and the broadcasts send it as
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; it is the input to both EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Reassigned by every load and save. It is volatile so that onDestroy and onStartCommand on
     * the main thread see the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio162579_PlaylistManager() {
        super("Audio162579_PlaylistManager");
    }

    /**
     * Accessor for the current playlist. Note this can be null if no playlist
     * has ever been loaded/expanded.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Accessor for the current PlaylistManager status. Note: this does
     * NOT lock any critical section. Returns <code>PlaylistStatus.UNKNOWN</code>
     * if there's no status stored in SharedPreferences.
     * @param cw any ContextWrapper
     * @return the current status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Reads the persisted value, so the result reflects the last status set by any instance,
        // even after the service has stopped. With no stored entry, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = cw.getSharedPreferences(
             PREFS_NAME, MODE_PRIVATE
        );

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PLAYLIST_STATUS)) {
                final String statusStr = sharedPrefs.getString(
                    PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()
                );

                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Utility static method to set the current playlist.
     * @param playlist the current playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Utility static method to test if the PlaylistManager service is
     * expanding a playlist
     * @param cw any ContextWrapper
     * @return true if the PlaylistManager service is expanding, false
     * if otherwise
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * Utility static method to test if the PlaylistManager service is
     * either loading or expanding a playlist.
     * @param cw any ContextWrapper
     * @return true if the PlaylistManager service is either loading or
     * expanding, false if otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            ? true : false;
    }

    /**
     * Utility static method to test if the PlaylistManager service is
     * either saving or expanding a playlist.
     * @param cw context wrapper
     * @return true if PlaylistManager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            ? true : false;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Unless currently saving, if the
        // loader is loading or saving, then the loader will detect
        // this CANCELLED state and will stop.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If the expander is expanding, then the expander
        // will detect this CANCELLED state and will stop.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Runs after the loader and expander are signalled. IntentService stops its worker looper
        // here, but a running onHandleIntent continues until it returns, so those flags are what
        // stop it.
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored without changing the status.
        if (intent != null) {
            ///////////////////////////
            // get action and params //
            ///////////////////////////
            final String action = intent.getAction();

            ////////////////////////////////////////////////////////////////
            // LOAD
            // Load a playlist from a file and report the result
            // via a broadcast.
            ////////////////////////////////////////////////////////////////
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // Set before the extras are read, so pollers see LOADING as soon as the work
                // starts.
                setStatus(PlaylistStatus.LOADING);

                //////////////////
                // get parameters
                //////////////////

                // filename to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // maximum number of milliseconds a playlist can be stored
                // before considered stale (default: one day)
                final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MS, 86400000L
                );

                // Default max age 86400000 ms = 24 h × 3600 s × 1000 ms. A value of 0 or less
                // disables the age check in loadPlaylist. A null or empty filename skips loading
                // and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    //////////////////////////////////////////////////////////////////
                    // Load the playlist from the filename
                    //////////////////////////////////////////////////////////////////
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    //////////////////////////////////////////////////////////////////
                    // Notify client via a broadcast
                    // that a non-empty playlist was
                    // loaded successfully or, if the playlist was empty or something
                    // went wrong, notify then that the playlist was NOT loaded
                    //////////////////////////////////////////////////////////////////
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())
                       ) {
                        // Reached only when neither the CANCEL flag nor the loader or expander
                        // reports cancellation. A null playlist covers stale, not found and I/O
                        // errors. The status set inside loadPlaylist travels in the NOT_LOADED
                        // broadcast. Only the LOADED path replaces currentPlaylist.
                        if (playlist != null) {
                            // notify the client via a broadcast intent that the
                            // playlist loaded OK
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // notify the client via a broadcast intent that
                            // the playlist was not loaded
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        // The status must be set before broadcastError, which copies it into the
                        // STATUS extra; cancellation reaches clients as an ERROR broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            ////////////////////////////////////////////////////////////////
            // EXPAND
            //
            // Expand the current playlist from the given resource IDs,
            // optionally saving it to a file, and report the result
            // via a broadcast.
            ////////////////////////////////////////////////////////////////
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                // EXPAND works on currentPlaylist, which must already be set by a load or
                // setCurrentPlaylist. If it is null, ERROR_EXPANDING is sent with no filename or
                // ID extras.
                setStatus(PlaylistStatus.EXPANDING);

                // get the transient playlist
                final Playlist xplaylist = currentPlaylist;

                if (xplaylist != null) {
                    // save the playlistId for the broadcasts
                    final String playlistId = xplaylist.id;

                    //////////////////
                    // get parameters
                    //////////////////

                    // Resource IDs
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing resource extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // filename to write the expanded playlist to
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // should the playlist be saved
                    final boolean shouldSave = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point ends EXPAND here. A later cancel is
                    // caught by the expander's own flag further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, xplaylist.id);
                        return;
                    }
                    else {
                        // expand if transient playlist is valid
                        if (xplaylist != null) {
                            final Resources res = getResources();

                            if (res != null) {
                                //////////////////////////////////////////////////////////////////
                                // Assign the new expander to the shared expander reference so that
                                // onDestroy() or a CANCEL request can cancel it while it is expanding
                                //////////////////////////////////////////////////////////////////
                                expander = new Playlist.PlaylistExpander(xplaylist.id, xplaylist.title);
                                if (cancelled) {
                                    // A cancel may have arrived before this expander was assigned
                                    expander.cancel();
                                }

                                if (expander != null) {
                                    //////////////////////////////////////
                                    // expand the transient playlist
                                    //////////////////////////////////////

                                    // get resources for full expansion
                                    final String[] files = res.getStringArray(filesID);
                                    final String[] titles = res.getStringArray(titlesID);
                                    final String[] descriptions = res.getStringArray(descriptionsID);
                                    final String[] trackTypes = res.getStringArray(trackTypesID);

                                    // Copied so the expanded playlist keeps the transient one's
                                    // description and repeat mode.
                                    expander.description = xplaylist.description;
                                    expander.repeatMode = xplaylist.repeatMode;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    /////////////////////////////////////////////////////////////////
                    // Cannot get a playlist if cancelled
                    // Notify client via a broadcast that the playlist was NOT expanded
                    /////////////////////////////////////////////////////////////////
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    /////////////////////////////////////////////////////////////////
                    // If non-null playlist, notify client via
                    // a broadcast that the playlist was expanded successfully
                    /////////////////////////////////////////////////////////////////
                    else if (playlist != null) {
                        // broadcastPlaylistExpanded replaces currentPlaylist with the expanded
                        // playlist. If a save follows, the status then moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the client via a broadcast intent that the playlist expanded OK
                        broadcastPlaylistExpanded(playlist);

                        // Save it if requested and the filename is not empty
                        if (shouldSave) {
                            // shouldSave is false only for an empty filename. A null filename with
                            // the flag set still arrives here, and savePlaylist then reports
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // notify the client via a broadcast intent that the playlist was not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            ///////////////////////////////////////////////////////////////
            // SAVE
            // Save the transient playlist to a file
            // and report the result via a broadcast.
            ///////////////////////////////////////////////////////////////
            else if (ACTION_SAVE.equals(action)) {
                // Saves the shared currentPlaylist. A null playlist or a null or empty filename
                // ends in ERROR_SAVING plus an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);

                //////////////////
                // get parameters
                //////////////////
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }

            /////////////////////
            // CANCEL
            /////////////////////
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker. This is why a CANCEL
        // can stop a running job instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            // only handle CANCEL here. The other actions need to be handled
            // in onHandleIntent().
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // signal a running loader and expander to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping quits the worker looper, which discards any intents still queued behind
                // the current one.
                stopSelf();
            }
        }

        // CANCEL is still passed on, so it is also queued for onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /* ******************* SHARED METHODS ****************** */

    /**
     * Load the playlist stored in the given file. A playlist older than
     * the given maximum age is not used.
     * @param filename the filename to load
     * @param maxAgeMilliseconds the maximum number of milliseconds a playlist
     * can be stored before considered stale; 0 or less disables the check
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled, no status is set here and null is returned. An
                // error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: max age 86400000 and a stored timestamp 90000000 ms before now
                    // gives age 90000000 > max, so STALE. A timestamp later than now gives a
                    // negative age, which is also STALE.
                    final long age = now - loader.timestamp;

                    // playlist too old?
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // playlist fresh or max age disabled... ok to use
                    else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // Must stay before the IOException handler; FileNotFoundException is a subclass,
                // and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist to the given file and broadcast
     * the filename to the client.
     * @param playlist playlist to save
     * @param filename filename to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The only successful path returns right after the SAVED broadcast. Every other path falls
        // through to ERROR_SAVING.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader. onDestroy leaves this one running because the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // all done
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store in SharedPreferences the PlaylistStatus
     * @param status the PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // always set the value here
        this.status = status;

        final SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
        );

        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(
                    PLAYLIST_STATUS,
                    status.name()
                );

                // commit() writes synchronously on the worker thread, so a poller reading right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an INTENT_ERROR message
     * with relevant extras.
     * @param filename the filename to broadcast (optional)
     * @param playlistId the playlist ID (optional)
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends whatever setStatus last stored, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        // allow nulls
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Broadcast an INTENT_PLAYLIST_EXPANDED message
     * with relevant extras.
     * @param playlist the playlist that was expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(INTENT_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // save playlist into the global
            // playlist reference
            currentPlaylist = playlist;

            // Only the ID travels in the intent; receivers get the playlist itself through
            // getCurrentPlaylist().
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an INTENT_PLAYLIST_LOADED message
     * with relevant extras.
     * @param playlist the playlist that was loaded
     * @param filename the filename of the playlist that was loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(INTENT_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // save playlist into the global
            // playlist reference
            currentPlaylist = playlist;

            // No playlist data is sent; receivers read it through getCurrentPlaylist(), which was
            // just updated above.
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an INTENT_PLAYLIST_NOT_LOADED message
     * with relevant extras.
     * @param filename the filename that was specified for the playlist
     * that was NOT loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(INTENT_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS carries the reason for the failure, e.g. STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * Broadcast an INTENT_PLAYLIST_SAVED message
     * with relevant extras.
     * @param filename the filename to broadcast
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }
}
