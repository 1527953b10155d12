/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a Playlist.PlaylistLoader and rejects it if it is older than a maximum age. EXPAND
 * builds a new playlist from the current one plus four string-array resources through a
 * Playlist.PlaylistExpander and may save it afterward, while WRITE saves the current playlist.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers can query progress from any ContextWrapper. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which marks the running loader or expander as cancelled so
 * the worker reports a cancelled status.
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

/**
 * Results go out as broadcasts in the default category, so a receiver's intent filter must list
 * CATEGORY_DEFAULT to match them.
 */
public class Audio162611_PlaylistManager extends IntentService {

    /**
     * Actions this service accepts: CANCEL is acted on in onStartCommand, and the other three are
     * handled in onHandleIntent.
     */
    public static final String INTENT_ACTION_WRITE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.action.CANCEL";
    /**
     * Actions of the broadcasts this service sends; ERROR broadcasts carry the status name and,
     * when known, the file name or playlist id.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The four _RES_ID extras must hold ids of string-array resources, because expandPlaylist
     * passes them straight to getStringArray.
     */
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    /**
     * A non-positive value disables the age check in loadPlaylist; when the extra is absent,
     * DEFAULT_MAX_AGE applies.
     */
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only for EXPAND, and an empty FILENAME turns it off.
     */
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    public static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // milliseconds for a day

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread;
     * volatile makes each write visible across those threads.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In this class it is only ever set to true, so once a cancel arrives, later LOAD and EXPAND
     * requests handled by the same service instance also end as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Static so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
     * WRITE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Persisting the status here lets other components read it through readStatus without a
     * reference to the running service.
     */
    private static final String PREF_FILE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162611.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status was ever saved; a stored name is turned back into the enum
     * with valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPrefs = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (savedPrefs != null && savedPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(savedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * Each helper reads the preferences afresh, so a status written by setStatus shows up on the
     * next call; for example, a stored EXPANDING makes all three helpers return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio162611_PlaylistManager() {
        super("Audio162611_PlaylistManager");
    }

    /**
     * Save a playlist to a file. The save will run on a worker thread and send
     * broadcast intents with the status when the save is complete.
     *
     * @param filename Where to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as when WRITE arrives before anything has set the current playlist,
        // ends as ERROR_SAVING with no save attempted.
        if (playlist != null) {
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the shared field so onDestroy can see it; onDestroy leaves the loader
                // alone while the status is SAVING.
                fileTask = new Playlist.PlaylistLoader(playlist);
                if (fileTask != null) {
                    try {
                        // Runs synchronously on the worker thread, and only IOException is caught,
                        // so SAVED and the saved broadcast follow only a save that returned
                        // normally.
                        fileTask.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent_Saved = new Intent();
                        broadcastIntent_Saved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                        broadcastIntent_Saved.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent_Saved.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent_Saved);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, and commit then writes the name synchronously, so readStatus
        // callers see the new value once this method returns.
        SharedPreferences savedPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            SharedPreferences.Editor ed = savedPrefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the status held in the field at call time, so every caller sets the error status
     * first; a null file name or id is left out rather than sent as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Load a playlist from a file and record the outcome in the status.
     *
     * @param filename The file to read the playlist from
     * @param maxAge Don't load the playlist if the file's age is greater than
     *               this many milliseconds (no limit if not positive).
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null when the load was cancelled, failed, stale or missing. In the cancelled or
        // failed case without an exception, the status becomes ERROR_LOADING if failed and
        // otherwise stays as the caller left it (LOADING).
        Playlist retval = null;
        // Stored in the field so a cancel handled in onStartCommand or onDestroy can mark this
        // loader cancelled while load is running.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                final long loadTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Example: loadTime 10,000 and timestamp 4,000 give age 6,000, which is
                    // fresh under the 86,400,000 default. A negative age counts as stale unless
                    // maxAge <= 0.
                    final long age = loadTime - fileTask.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The file is fresh enough; build the playlist from it.
                        retval = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The file is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Expand the current playlist using the string-array resources named in the
     * intent, broadcast the result and, if requested, save the expanded playlist.
     *
     * @param playlistIntent The intent holding the resource ids and options
     */
    private void expandPlaylist(final Intent playlistIntent) {
        Playlist retval = null;
        // The expand ends as cancelled, expanded or errored, each with its own status and
        // broadcast; a requested save adds a second outcome afterward.
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        Resources res = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean saveAfterExpanding = false;

        // Read once into a local so the whole expand works on one playlist; a null current
        // playlist ends at ERROR_EXPANDING with neither id nor file name in the broadcast.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
            playlistId = originalPlaylist.id;
            filesResId = playlistIntent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            titlesResId = playlistIntent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = playlistIntent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = playlistIntent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = playlistIntent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Example: a FILENAME of "" gives false whatever the flag says, while an absent
            // FILENAME gives null, which passes this test, so with the flag set savePlaylist runs
            // and reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && playlistIntent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Checked before any resources are read, so a cancel that was already requested skips all
        // of the work.
        if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
        } else if (originalPlaylist != null && (res = getResources()) != null) {
            expandTask = new Playlist.PlaylistExpander(originalPlaylist.id,
                    originalPlaylist.title);
            if (cancelRequested) {
                // A cancel may have arrived before this expander was assigned
                expandTask.cancel();
            }
            if (expandTask != null) {
                // Ids default to 0 when an extra is missing, and 0 names no resource, so
                // getStringArray throws Resources.NotFoundException; callers must send all four
                // ids.
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                // Copy the original playlist's settings to the expander.
                expandTask.source = originalPlaylist.source;
                expandTask.folder = originalPlaylist.folder;

                // Expand the playlist.
                retval = expandTask.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        // Cancellation is tested before the result, so an expander cancelled mid-run has its
        // result dropped and the current playlist stays unchanged.
        if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
        } else if (retval != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (retval != null) {
                Intent broadcastIntent_Loaded = new Intent();
                broadcastIntent_Loaded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                broadcastIntent_Loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent so that a receiver calling
                // getCurrentPlaylist sees the expanded playlist.
                currentPlaylist = retval;
                broadcastIntent_Loaded.putExtra(INTENT_EXTRA_PLAYLIST_ID, retval.id);
                sendBroadcast(broadcastIntent_Loaded);
            }
            // Saving follows the expanded broadcast, so receivers get EXPANDED first and then a
            // separate SAVED or ERROR broadcast, while the status moves on to SAVING and its
            // outcome.
            if (saveAfterExpanding)
                savePlaylist(retval, filename);
        } else {
            // Reached when getResources returned null or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader holds a save and is left to finish; otherwise a
        // pending or running loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker thread instead of waiting behind it.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            // Set before the tasks are cancelled so that an expander created after this point
            // still sees the request through the checks in expandPlaylist.
            cancelRequested = true;
            if (fileTask != null) fileTask.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null) expandTask.cancel();
            // Stopping leads to onDestroy, which cancels any task that is still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        long maxAge;

        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // Persisted before the file name is checked so that isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so even a loaded playlist is dropped; the
                    // expander check also reads the field left behind by an earlier EXPAND
                    // request.
                    if (cancelRequested || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent_Loaded = new Intent();
                            broadcastIntent_Loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent_Loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist, and stale,
                            // missing or failed loads keep the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent_Loaded.putExtra(INTENT_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent_Loaded);
                        }
                    } else {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent_NotLoaded = new Intent();
                        broadcastIntent_NotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent_NotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent_NotLoaded.putExtra(INTENT_EXTRA_STATUS,  status.name());
                        broadcastIntent_NotLoaded.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent_NotLoaded);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                expandPlaylist(intent);
            } else if (INTENT_ACTION_WRITE.equals(action)) {
                // Set here so the status covers the whole request; savePlaylist then moves it on
                // to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Nothing to do - onStartCommand already handled the cancel request.
            }
        }
    }
}
