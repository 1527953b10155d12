/*
 * Runs playlist work on a background intent service: LOAD reads a saved playlist from a file,
 * EXPAND builds a full playlist from string-array resources, and SAVE writes the current playlist
 * to a file. LOAD and EXPAND put their result in a static playlist that other code reads through
 * getCurrentPlaylist, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static is*
 * helpers can read progress without the service instance. Results go out as broadcasts: loaded,
 * not loaded, expanded, saved, or an error carrying the status. A CANCEL intent is acted on in
 * onStartCommand, which flags the running loader and expander.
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

public class Audio163085_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;
    
    /**
     * The name passed to super names the IntentService worker thread; the initial UNKNOWN status
     * is held only in memory until setStatus persists a value.
     */
    public Audio163085_PlaylistManager() {
        super("Audio163085_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio163085_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh; every other
     * outcome returns null and leaves the reason in the status (STALE, NOT_FOUND or
     * ERROR_LOADING), which the caller then broadcasts. The loader is stored in the field first so
     * a CANCEL arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // Time is taken before the load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long currentTime = System.currentTimeMillis();
                this.storage.load(this, filename);
                // A failure sets ERROR_LOADING. On cancel this return leaves the status at
                // LOADING, and the caller's cancel check decides what is reported next.
                if (this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    return null;
                }
                // Example: with the default max age of 86400000 ms, a file stamped 3600000 ms
                // before the load started is fresh; a timestamp in the future gives a negative age
                // and is treated as stale.
                final long age = currentTime - this.storage.timestamp;
                // A non-positive max age disables the staleness check
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.storage.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
                else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, defaulting to UNKNOWN when nothing has been stored;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio163085_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, null filename or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from the save. The SAVING
     * status set first also stops onDestroy from cancelling this loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current status field, so callers set the error status before calling
     * this; filename and playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    /**
     * These helpers read the persisted status, so they report the last state written even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
    }
    
    public void onDestroy() {
        // A loader that is still saving is left alone so that destroying the service does not
        // cancel a write in progress; a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Intents are handled one at a time on the worker thread, so a LOAD, EXPAND and SAVE sent in
     * that order run in that order against the shared playlist.
     */
    protected void onHandleIntent(final Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE extra defaults to 86400000 ms, that is 24 hours; sending 0 or
                // a negative value accepts a saved file of any age.
                final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so even a successfully loaded
                // playlist is reported as CANCELLED_LOADING and is not installed once a cancel has
                // been seen.
                if (this.cancelRequested || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The STATUS extra tells receivers why nothing was loaded, for example STALE for
                // an old file or NOT_FOUND for a missing one.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist on PLAYLIST_LOADED sees the new playlist.
                    Audio163085_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio163085_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion so that error broadcasts still carry the
                // source playlist's id if expansion fails.
                final String id = currentPlaylist.id;
                // Missing resource extras default to 0, which is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, because "".equals(null) is false; the later
                // save then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                if (this.cancelRequested) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.cancelRequested) {
                            // A cancel may have arrived before this expander was assigned
                            this.expander.cancel();
                        }
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expander;
                            expander.author = currentPlaylist.author;
                            expander.image = currentPlaylist.image;
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null result, so an expansion stopped by CANCEL is reported as
                // cancelled rather than as an error.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                // Null here means getResources returned null, so no expander ran.
                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static before broadcasting lets receivers of PLAYLIST_EXPANDED
                    // read the expanded playlist at once.
                    Audio163085_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.sendBroadcast(broadcastIntent);
                }
                // The save runs only after the EXPANDED status and broadcast, so receivers first
                // see EXPANDED, then SAVING followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with no current
                // playlist or no filename it moves straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio163085_PlaylistManager.currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
     * that onHandleIntent is still working on, instead of waiting behind it.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and reaches onHandleIntent, where
            // no branch acts on it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
