/*
 * Loads, expands and saves a playlist on IntentService's worker thread, one queued intent at a
 * time, and reports each outcome through broadcasts. A single process-wide current playlist is
 * held in a static field, and the latest status is written to SharedPreferences so that the static
 * helpers can answer from any ContextWrapper without a reference to the service. A load reads a
 * file through Playlist.PlaylistLoader and accepts it only if it is not older than a maximum age.
 * An expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander, replaces it, and can then save it. A cancel is caught in
 * onStartCommand on the main thread, so it can stop work that is already running on the worker.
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

public class Audio163037_PlaylistManager extends IntentService {

    private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance for as long as the process lives. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The product fits in an int, so no
     * overflow occurs before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * The volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is the in-memory copy of the last status set through setStatus. broadcastError and the
     * not-loaded broadcast read it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset. A later instance, created after stopSelf,
     * starts again at false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio163037_PlaylistManager() {
        super("Audio163037_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. If the loader
     * was cancelled without failing, the status is left at LOADING, and the caller detects the
     * cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean isFresh;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the status becomes STALE. A timestamp
                    // later than now gives a negative age, which also counts as stale. A max age
                    // of zero or less turns the check off.
                    long ageMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        isFresh = (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs);
                    }
                    else {
                        isFresh = true;
                    }
                    if (isFresh) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. It reflects the last value committed by
     * any service instance, not necessarily work that is still running.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
           status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist (for example, ACTION_SAVE with no current playlist), a null filename or an
     * empty filename skips writing. Each of these sets ERROR_SAVING and sends an error broadcast
     * that carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = (playlist == null) || (filename == null) || ("".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Also kept in the field. onDestroy skips cancelling the loader while the status is
            // SAVING, so a write in progress is not marked cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED is set before the broadcast, so a receiver that calls getStatus sees
                    // the final state.
                    setStatus(PlaylistStatus.SAVED);

                    // success - broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, which is acceptable on the worker thread. It ensures that the
     * stored value is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Callers set the status first, because this method reports whatever status the field holds at
     * that moment. The filename and the id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // error - broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True only while an expand is the most recently stored status.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading, so isLoading and isSaving are both true during an
        // expand.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // The loader's state is set directly rather than through a method. A loader or expander
        // counts as active only while it is running or pending.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so every exit path below
                // overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no max-age extra, the limit defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final boolean validFilename = (filename != null) && !"".equals(filename);
                boolean canLoad = validFilename;
                Playlist playlist = null;
                if (canLoad) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Rechecked after the load, because a cancel intent can arrive on the main
                    // thread while loadPlaylist is still running on the worker.
                    canLoad = !cancelled &&
                            ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled());
                }
                // Checked in order: invalid filename, then cancelled, then loaded. The final case
                // (stale, not found or read error) sends PLAYLIST_NOT_LOADED with that status
                // rather than an error broadcast.
                if (!validFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else if (!canLoad) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // success - broadcast
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before sendBroadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist. The status stays FRESH, as set
                        // by loadPlaylist.
                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // not loaded - broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that is already current, normally one from an earlier
                // load. Without one, the branch ends in ERROR_EXPANDING with no id.
                final Playlist playlist = getCurrentPlaylist();
                boolean expand = (playlist != null);
                Playlist expandedPlaylist = null;
                final String playlistId;
                if (expand) {
                    playlistId = playlist.id;
                    // The four ids must name existing string-array resources, because they are
                    // passed straight to Resources.getStringArray. A missing extra gives 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, a null filename with the save
                    // flag set to true makes afterExpanding true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean afterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the intent at once, with only
                    // the playlist id in the broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        expand = (res != null);
                        if (expand) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it during expand.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                playlistExpander.cancel();
                            }
                            expand = (playlistExpander != null);
                            if (expand) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Metadata from the current playlist is copied onto the expander
                                // before expand, so that it carries over to the built playlist.
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel test comes before the success test. An expander cancelled mid-run
                    // reports CANCELLED_EXPANDING even if expandedPlaylist is non-null.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // success - broadcast
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast, as in the
                            // load branch, so a receiver reads the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (afterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the current playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            boolean cancel = ACTION_CANCEL.equals(action);
            if (cancel) {
                // The flag covers the gap before a loader or expander exists. Both branches of
                // onHandleIntent check it after creating one.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        // Every intent, including a cancel, still goes to IntentService for queuing. A cancel
        // reaching onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
