/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static getStatus helpers can read the latest
 * state from any context. A single static current playlist is shared across requests: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it. CANCEL is handled on the main thread
 * in onStartCommand by setting a flag and cancelling the live loader or expander; the worker
 * checks these after each long step.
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

public class Audio162628_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process; only a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it; it
     * also supplies the STATUS extra of error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand on the main thread and never cleared, so once set it
     * stops every later LOAD or EXPAND that this instance handles.
     */
    private volatile boolean cancelled;

    public Audio162628_PlaylistManager() {
        super("Audio162628_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old. The status
     * records which case applied.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        // Kept in the field before loading starts, so a CANCEL or onDestroy on the main thread can
        // mark this loader cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader leaves the status unchanged here; onHandleIntent detects the
                // cancel afterwards and reports CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A maxAge of zero or less turns the age check off. Otherwise the saved
                    // timestamp must be in the past and within maxAge: with maxAge 500 and a file
                    // saved 1000 ms earlier, age is 1000, the file is STALE and null is returned.
                    // A timestamp in the future gives a negative age and also counts as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so a caller outside the service can poll
     * progress. It returns UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null filename is reported as ERROR_SAVING with no
        // attempt to write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and is stored in the field. onDestroy skips cancelling it
        // while the status is SAVING, so a save is not interrupted.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED is sent only after save returns without an IOException.
                Intent bi = new Intent();
                bi.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bi);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit rather than apply, so the status is written before the caller sends the
     * broadcast that follows it. A receiver that calls getStatus then sees the matching value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes STATUS from the current field, so callers set the status first. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bi);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when all of these hold: the status is not SAVING, a
        // loader exists, and it is still pending or running. A finished loader or an active save
        // is left alone.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            Playlist.PlaylistLoader playlistLoader = this.loader;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops an expander that is still pending or running, so the worker sees isCancelled after
        // expand returns and reports CANCELLED_EXPANDING.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist result;
            boolean savePlaylist;
            String action = intent.getAction();
            // LOAD reads the file named in FILENAME. On success it replaces the current playlist
            // and broadcasts PLAYLIST_LOADED; otherwise it broadcasts PLAYLIST_NOT_LOADED or
            // ERROR.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylistFile(filename, maxAge);
                // Checked after the load returns, because a CANCEL can arrive while load is
                // running.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent bi = null;
                if (result != null) {
                    bi = new Intent();
                    bi.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only when the load succeeds and was not
                    // cancelled.
                    currentPlaylist = result;
                    bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                } else {
                    bi = new Intent();
                    bi.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS here tells receivers why nothing was loaded, as set by
                    // loadPlaylistFile: STALE, NOT_FOUND or ERROR_LOADING.
                    bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                    bi.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                }
                if (bi != null) {
                    sendBroadcast(bi);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so the whole expansion works on one object even
                // if another request replaces the static field.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource-id extra gives 0. getStringArray then throws
                    // Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving whatever SAVE_AFTER_EXPANDING says. A
                    // null filename with saving requested reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    if ("".equals(filename2)) {
                        savePlaylist = false;
                    } else {
                        savePlaylist = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    result = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if (this.cancelled) {
                        // Reports the cancellation and stops here
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so CANCEL and onDestroy can stop it while
                            // expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                this.expander.cancel();
                            }
                            if (this.expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata from the current playlist is copied onto the expander,
                                // so the built playlist keeps it alongside the expanded tracks.
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.image = playlist.image;
                                // The four arrays are passed in parallel, in the same order as the
                                // resource-id extras. The built playlist becomes the candidate
                                // result.
                                result = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Goes on unless the expander was cancelled during expand. A cancelled
                    // expander falls through to the CANCELLED_EXPANDING report below.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent bi2 = null;
                        if (result != null) {
                            bi2 = new Intent();
                            bi2.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bi2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before
                            // PLAYLIST_EXPANDED is sent, so receivers that call getCurrentPlaylist
                            // get the new version.
                            currentPlaylist = result;
                            bi2.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        }
                        if (bi2 != null) {
                            sendBroadcast(bi2);
                        }
                        if (savePlaylist) {
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist to expand; the error carries
                // neither filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. A null playlist or missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier request.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162628.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    Playlist.PlaylistLoader playlistLoader = this.loader;
                    // Setting the state directly makes the loader report isCancelled, which
                    // loadPlaylistFile and onHandleIntent check after load returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent and returns its
        // usual restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
