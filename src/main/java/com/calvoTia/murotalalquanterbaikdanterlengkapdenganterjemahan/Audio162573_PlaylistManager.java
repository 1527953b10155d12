package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current
 * {@link Playlist}. The status of the work is persisted in the shared
 * preferences and the results are reported by broadcast intents.
 */
public class Audio162573_PlaylistManager extends IntentService {

    /**
     * The current playlist.
     * <br/>
     * <strong>THIS IS NOT THREAD-SAFE.</strong> Use it only for reading
     * access.
     *
     * @see #setCurrentPlaylist(Playlist)
     */
    private static Playlist currentPlaylist;

    /** The current state of the manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Other threads can see it to abort the work made by this thread.  */
    private volatile boolean cancelled;

    /** The playlist loader in charge of loading/saving the {@link #currentPlaylist}. */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /** The playlist expander in charge of expanding the {@link #currentPlaylist}. */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * Creates a PlaylistManager instance.
     */
    public Audio162573_PlaylistManager() {
        // IntentService runs every intent in turn on one worker thread named here, so LOAD, EXPAND
        // and SAVE never overlap within this service. CANCEL is acted on earlier, on the main
        // thread, in onStartCommand.
        super("Audio162573_PlaylistManager");
    }


    /**
     * @return the current playlist of this manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param currentPlaylist the new value for the current playlist of this
     *                        manager.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // This is a plain static write with no lock, so a reader on another thread may see either
        // the old or the new playlist.
        Audio162573_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @param ctx the Context object to retrieve the value of {@link #status}
     * @return <code>true</code> if this manager is currently <emph>expanding</emph>
     *         the playlist.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // The persisted status is read rather than the field, so any component can ask without
        // holding an instance of this service.
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    /**
     * @param ctx the Context object to retrieve the value of {@link #status}
     * @return <code>true</code> if this manager is currently <emph>loading</emph>
     *         or <emph>expanding</emph> the playlist.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * @param ctx the Context object to retrieve the value of {@link #status}
     * @return <code>true</code> if this manager is currently <emph>saving</emph>
     *         or <emph>expanding</emph> the playlist.
     */
    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as both loading and saving, because an EXPAND intent may end with a
        // save when SAVE_AFTER_EXPANDING is set.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * @param context the Context object to retrieve the value of {@link #status}
     * @return the current status of this manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match updateStatus. A stored name
        // that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences sp = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running. Only reads or writes under any
        // other status are cancelled.
        if (status != PlaylistStatus.SAVING && // Do not cancel the current saving process
            playlistStorage != null &&
            (playlistStorage.isLoading() || playlistStorage.isSaving()))
        {
            // Setting the state is the only cancel signal the loader gets; later code checks it
            // through isCancelled().
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the {@link #status} attribute, making a commit to persist the
     * value.
     *
     * @param status new status of this manager.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set before the commit, so broadcastError reports the new status even when
        // the preferences are unavailable.
        this.status = status;

        SharedPreferences sp = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus already returns the new value when
                // the broadcasts that follow are sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error Intent with data filled based on the current status.
     *
     * @param filename optional name of the file that could not be loaded or saved.
     * @param playlistId optional playlist ID if failed the expand process.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at call time, so callers must update the status before
        // calling this.
        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action; it is ignored and the status is left unchanged.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.
                    getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            final long maxAgeMS = intent.
                    getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails without touching storage. When the filename is
            // null, the error broadcast has no FILENAME extra.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Any of the three cancel signals overrides the load result. A playlist read just
                // before a CANCEL is dropped, and the current playlist stays as it was.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null here follows STALE, NOT_FOUND or ERROR_LOADING, or a read that returned
                    // nothing. The STATUS extra tells the receiver which one.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers that call
                        // getCurrentPlaylist() see the new one. This broadcast has no STATUS
                        // extra; receivers use readStatus.
                        Audio162573_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works on the playlist already loaded. Without one, EXPAND ends as
            // ERROR_EXPANDING and the broadcast has neither filename nor playlist ID.
            final Playlist cp = Audio162573_PlaylistManager.getCurrentPlaylist();
            if (cp != null) {
                final String playlistId = cp.id;
                // The resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four extras are required.
                final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off. A missing filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterLoad = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // This catches a CANCEL that arrived before expansion began; the resource arrays
                // are never read in that case.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cp.id);
                    return;
                } else if (cp != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(cp.id, cp.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            playlistExpander.cancel();
                        }
                        if (playlistExpander != null) {
                            String retArr[] = res.getStringArray(filesResId);
                            String titlesArr[] = res.getStringArray(titlesResId);
                            String descriptionsArr[] = res.getStringArray(descriptionsResId);
                            String typesArr[] = res.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's version before expand
                            // adds the resource entries.
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            expander.version = cp.version;
                            playlist = expander.
                                    expand(retArr, titlesArr, descriptionsArr, typesArr).
                                    build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled run reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As after a load, the current playlist is replaced before the broadcast
                        // goes out.
                        Audio162573_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Save only if requested
                    if (saveAfterLoad)
                        savePlaylist(playlist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.action.SAVE".equals(action)) {
            // The status is set here and again inside savePlaylist. A null current playlist or a
            // missing filename ends as ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            savePlaylist(Audio162573_PlaylistManager.getCurrentPlaylist(), filename);
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do (handled at #onStartCommand() and #onDestroy()).
            ;
        }
    }

    /**
     * Loads a playlist from a file in internal file storage.
     * <br/>
     * The status of this manager is set to {@link PlaylistStatus#STALE} if
     * <code>max_age</code> is positive and the age of the file is negative or
     * exceeds it, to {@link PlaylistStatus#FRESH} if the playlist was read,
     * to {@link PlaylistStatus#NOT_FOUND} if the file can not be opened and
     * to {@link PlaylistStatus#ERROR_LOADING} on other read errors.
     * <br/>
     * This is a long operation in terms of time performance. Try to run it in
     * other thread different to the main thread.
     *
     * @param filename name of the file that holds the playlist data in the
     *                 internal file storage.
     * @param max_age maximum age in milliseconds of the saved playlist; not
     *                checked if it is not positive.
     *
     * @return the loaded playlist, or <code>null</code> if it was not loaded.
     *
     * @see #savePlaylist(Playlist, String)
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist retVal = null;
        // A new loader replaces any earlier one, so onDestroy and CANCEL only reach the latest
        // load or save.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // If load() was cancelled, no status is set here and it stays LOADING. A failure
                // without throwing gives ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) { // Not cancelled and no error
                    // Age is the start time minus the file timestamp; e.g. timestamp 1000 and
                    // start 5000 give 4000 ms. A negative age, meaning a timestamp later than the
                    // start, also counts as stale.
                    final long diffTime = startTime - playlistStorage.timestamp;
                    if (max_age > 0 && (diffTime < 0l || diffTime > max_age)) // Stale file
                        updateStatus(PlaylistStatus.STALE);
                    else {
                        retVal = playlistStorage.getPlaylist(this);
                        // FRESH is set even if getPlaylist() returned null.
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) { // The file can not be opened for read
                // This is caught ahead of IOException, which it extends, so a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Saves a playlist to Internal File storage, persisting the playlist
     * status as {@link PlaylistStatus#SAVING}. If the playlist saved
     * successfully, updates the playlist status to {@link PlaylistStatus#SAVED}
     * and broadcasts the PLAYLIST_SAVED intent.
     * <br/>
     * If there is an error at saving the playlist, persist the
     * {@link PlaylistStatus#ERROR_SAVING} status and broadcasts an error.
     * <br/>
     * This is a long-time operation in terms of performance. Try to run it
     * in other thread different to the main one.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to preserve the playlist in the
     *                 internal file storage.
     *
     * @see #loadPlaylist(String, long)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write, and the final check then
        // reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The flag starts as true, so any path that does not finish save() counts as a
            // failure.
            boolean error = true;
            updateStatus(PlaylistStatus.SAVING);
            // This replaces playlistStorage, so a CANCEL arriving now marks this write as
            // cancelled.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!error) {
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        }
        // The check relies on the field. Anything other than SAVED, whether skipped arguments or a
        // failed write, ends as ERROR_SAVING with an error broadcast.
        if (status != PlaylistStatus.SAVED) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancellation values immediately and send a stop request
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162573.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread before the queued CANCEL reaches onHandleIntent, so
                // the flag can stop work already running on the worker thread.
                cancelled = true;
                if (playlistStorage != null)
                    // Mark the loader as cancelled
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stops the service whatever intents are still queued; onDestroy then cancels any
                // running load or expansion.
                stopSelf();
            }
        }
        // super queues the intent, so CANCEL still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
