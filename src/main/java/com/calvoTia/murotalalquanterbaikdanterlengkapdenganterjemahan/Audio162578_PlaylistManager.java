/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each result with a broadcast. Progress is recorded as a PlaylistStatus, both in a field
 * and in private shared preferences, so other components can poll it through the static readStatus
 * helpers. LOAD reads a stored playlist and accepts it only if it is recent enough. EXPAND
 * rebuilds the static current playlist from string-array resources and may then save it. SAVE
 * writes the current playlist to a file. CANCEL is handled on the main thread by setting volatile
 * flags and loader or expander states that the worker thread checks after each long step.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162578_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand, and SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Worker-thread copy of the last status set, kept so broadcasts can report it. It is volatile
     * because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save job. It is volatile because onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Set only during EXPAND so that a cancel arriving on the main thread can reach the running
     * expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super is the name IntentService gives its worker thread.
     */
    public Audio162578_PlaylistManager() {
        super("Audio162578_PlaylistManager");
    }

    /**
     * Intent and broadcast extra keys. KEY_STATUS carries a PlaylistStatus name.
     */
    private static final String
            KEY_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String
            KEY_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.FILENAME";

    private static final String
            KEY_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.STATUS";

    private static final String
            KEY_MAX_AGE_MILLIS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String
            KEY_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.FILES_RES_ID";

    private static final String
            KEY_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String
            KEY_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String
            KEY_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String
            KEY_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The LOAD, EXPAND and SAVE actions are handled in onHandleIntent. The CANCEL action is
     * handled in onStartCommand.
     */
    private static final String
            ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager.action.LOAD";

    private static final String
            ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager.action.EXPAND";

    private static final String
            ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager.action.SAVE";

    private static final String
            ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action below is this prefix plus a suffix, and each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String
            BROADCAST_PREFIX = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager.broadcast.";

    private static final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Private preferences file whose STATUS entry mirrors the status field for readers outside the
     * service.
     */
    private static final String
            PLAYLIST_PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
            + ".Audio162578.PlaylistManager";

    private static final String
            STATUS_PREF = "STATUS";

    /**
     * Default age limit for LOAD: 60*60*24*1000 = 86,400,000 ms. The product fits in an int before
     * it is widened to long.
     */
    private static long
            PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 24 hours

    /**
     * Reads the persisted status, so it works from any component, even when no service instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. If the stored text is not an enum constant
     * name, PlaylistStatus.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                        PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call on another thread sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF, status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is left running so the write can finish. A load in progress and any
     * expansion are flagged cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING
                && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * at once rather than after the queued jobs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent later falls through to its
        // ignore branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(KEY_FILENAME);

                // A max age of zero or less turns off the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLIS,
                        PLAYLIST_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);

                    // Cancellation is checked only after loading returns. Any of the three flags
                    // discards the result, even a playlist that loaded successfully.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // Assigned before sendBroadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra(
                                        KEY_FILENAME,
                                        filename);

                                sendBroadcast(broadcast);
                            }

                        } else {

                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left it as: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(KEY_STATUS, status.name());
                            broadcast.putExtra(KEY_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    } // if cancelled or expanding
                } else {
                    // A missing or empty filename counts as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // These defaults remain when there is no current playlist, giving an error
                // broadcast with no filename or id.
                boolean saveAfterExpanding = false;
                String filename = "";
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever a previous LOAD or setCurrentPlaylist left in the
                // static field.
                Playlist unexpandedPlaylist =
                        Audio162578_PlaylistManager.getCurrentPlaylist();

                String playlistId = "";

                if (unexpandedPlaylist != null) {

                    playlistId = unexpandedPlaylist.id;

                    // A missing extra yields id 0, which is never a valid resource, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(KEY_FILENAME);

                    String[] fileUrls;
                    String[] titles;
                    String[] contentDescriptions;
                    String[] trackTypes;

                    // A null filename passes the empty-string test. For example, a null filename
                    // with the flag true leads savePlaylist to report ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrives before the expander exists ends the job here, and the
                    // early return skips the checks below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Assigned to the field before the arrays are read so that
                            // onStartCommand or onDestroy can cancel the expansion.
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                        unexpandedPlaylist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }

                            if (expander != null) {

                                fileUrls = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                contentDescriptions = resources
                                        .getStringArray(descriptionsResId);
                                trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata onto the expander, then
                                // expand() takes the four resource arrays and build() produces the
                                // new Playlist.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.image = unexpandedPlaylist.image;

                                expandedPlaylist = playlistExpander.expand(fileUrls, titles,
                                        contentDescriptions, trackTypes).build();
                            } // if expander
                        } // if resources
                    } // if unexpandedPlaylist

                    // A cancelled expander wins over any result, so a playlist built before the
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        if (expandedPlaylist != null) {

                            // When saving follows, the status moves on to SAVING and then to SAVED
                            // or ERROR_SAVING within this same call.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {

                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing the static playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                currentPlaylist = expandedPlaylist;

                                broadcast.putExtra(KEY_PLAYLIST_ID,
                                        expandedPlaylist.id);

                                sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves the static playlist, so a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio162578_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(KEY_FILENAME));

            } else {

                // Ignore this intent.
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, otherwise null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load that did not fail leaves the status at LOADING, and the
     * caller detects it through store.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field so that a cancel from the main thread can mark this loader.
        store = new Playlist.PlaylistLoader();

        if (store != null) {

            try {

                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!(store.isCancelled() || store.hasFailed())) {

                    // Example: timestamp 1,000 and now 3,601,000 give an age of 3,600,000, which
                    // is at most 86,400,000, so the result is FRESH. A timestamp in the future
                    // gives a negative age, which is STALE unless max age is 0 or less.
                    long playlistAge = now - store.timestamp;

                    if (maxAgeMillisecs <= 0
                            || (playlistAge >= 0
                            && playlistAge <= maxAgeMillisecs)) {

                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fileNotFoundException) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioException) {

                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * the playlist and broadcasts either success or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        } else {

            // Set before the loader starts, so onDestroy sees SAVING and leaves the write
            // uncancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left by an earlier load, so cancels now reach only this save.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {

                try {

                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(KEY_FILENAME, filename);

                    sendBroadcast(broadcast);

                } catch (IOException ioException) {

                    ioException.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports the status field as set just before this call by every caller. Filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(KEY_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(KEY_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }


} // PlaylistManager
