/*
 * Runs playlist work for the app in a background IntentService, driven by LOAD, EXPAND, SAVE and
 * CANCEL intent actions, and reports each outcome by broadcast (loaded, not loaded, expanded,
 * saved or error). LOAD reads a stored playlist through a PlaylistLoader and keeps it only if it
 * is fresh enough. EXPAND builds a fuller playlist from the held one plus string-array resources
 * and can save it straight away. SAVE writes the held playlist back out. Results are held in a
 * static field that outlives each service instance. Each step's status is persisted in private
 * shared preferences so other components can poll it with the static helpers.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163039_PlaylistManager extends IntentService {
    /**
     * Static so the loaded or expanded playlist survives after the service stops; it is also read
     * and replaced from outside through getPlaylist and setPlaylist. EXPAND and SAVE work on
     * whatever this holds, so a LOAD (or setPlaylist) must come first.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread, which is how a cancel reaches work already in progress.
     */
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistLoader store = null;
    /**
     * In-memory copy of the last status; the persisted copy in preferences is what the static
     * getters read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio163039_PlaylistManager() {
        super("Audio163039_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file, so it works from any
     * component without a service instance. It returns UNKNOWN when nothing has been stored yet; a
     * stored value must be the name of a PlaylistStatus constant for valueOf to map it.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * EXPANDING is counted as loading here and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return getStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread rather than in onHandleIntent, because queued
        // intents only run after the current one finishes. Setting the flags and marking the
        // loader CANCELLED lets a load or expand already running see the cancel.
        if (!(intent == null || !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFilename2 = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86,400,000 ms, which is one day.
                long maxAge2 = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (loadFilename2 == null || "".equals(loadFilename2)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename2, null);
                    return;
                }
                Playlist result2 = loadPlaylist(loadFilename2, maxAge2);
                // Cancellation is checked after the load returns, from all three sources: the
                // flag, the loader and an expander left from earlier work. A cancelled load lands
                // in the else branch below even if it produced a playlist, and currentPlaylist is
                // left unchanged.
                if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (result2 != null) {
                        if (result2 != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result2;
                            broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", loadFilename2);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent2 = new Intent();
                        broadcastIntent2.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcastIntent2.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent2.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", loadFilename2);
                        sendBroadcast(broadcastIntent2);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename2, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldSave = false;
                Playlist playlist = null;
                // Expansion starts from the playlist a previous LOAD or setPlaylist stored; with
                // none, the outer else reports ERROR_EXPANDING without a playlist id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion has already been broadcast.
                    if (!"".equals(saveToFilename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        shouldSave = true;
                    }
                    Resources res = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null && (res = getResources()) != null) {
                        this.expander = new PlaylistExpander(source.id, source.title);
                        if (this.cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            this.expander.cancel();
                        }
                        if (this.expander != null) {
                            // The four extras are resource ids of string arrays that are handed
                            // together to the expander.
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = source.author;
                            playlistExpander.category = source.category;
                            playlistExpander.description = source.description;
                            playlistExpander.image = source.image;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel seen during expansion wins even if a playlist was built, so
                    // currentPlaylist keeps the unexpanded source.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent3.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent3);
                        }
                        // The save runs after the expanded broadcast, and its own statuses
                        // (SAVING, then SAVED or ERROR_SAVING) overwrite EXPANDED.
                        if (shouldSave) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the held playlist; if none is held, or the filename is null or empty,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String loadFilename, long maxAge) {
        Playlist result = null;
        // The new loader replaces this.store, so a cancel from onStartCommand or onDestroy acts on
        // this load.
        this.store = new PlaylistLoader();
        if (this.store != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.store.load(this, loadFilename);
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    result = null;
                    // A load that was only cancelled sets no status here; the caller reports that
                    // as CANCELLED_LOADING.
                    if (this.store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with now = 1,000,000 and timestamp = 940,000, age is 60,000,
                    // which is within the default day, so the playlist is returned and status is
                    // FRESH. A timestamp of 1,010,000 gives age −10,000, which counts as STALE. A
                    // maxAge of 0 or below accepts any age.
                    long age = now - this.store.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String saveToFilename) {
        if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing; it also becomes this.store, which
        // onDestroy leaves alone while status is SAVING.
        this.store = new PlaylistLoader(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.save(this, saveToFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", saveToFilename);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToFilename, null);
        }
    }

    /**
     * commit writes synchronously, which suits the worker thread and means getStatus in another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status2.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the value set just before; every caller calls setStatus first, so
     * receivers get the specific failure or cancel reason. The filename and playlist id extras are
     * added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not marked cancelled; otherwise a loader that is still
        // pending or running is marked CANCELLED so it stops with the service.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null)) {
            if (this.store.isPending() || this.store.isRunning()) {
                this.store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander still pending or running is cancelled so no expansion continues after the
        // service is destroyed.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
