/*
 * Runs playlist jobs one intent at a time on a background worker thread: it loads a saved playlist
 * file and checks its age, expands the current playlist from four string array resources, and
 * saves the current playlist to a file. Each job records its progress in a status that lives in a
 * field and is also written to shared preferences, so other components can poll it through the
 * static getStatus helpers. Each outcome is announced with a broadcast carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field that
 * outlives the service instance. A cancel intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service; onDestroy cancels them as
 * well, except that the loader is left alone during a save.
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

public class Audio162599_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file holding the persisted status, which getStatus reads and
     * setStatus writes.
     */
    private static final String PREFS_PLAYLIST_MANAGER =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR always carries the status name in
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162599.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; EXTRA_FILENAME, for instance,
     * is read from LOAD, EXPAND and SAVE and echoed back in their results.
     */
    private static final String EXTRA_FILENAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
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

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist survives after this IntentService instance is destroyed and other
     * classes can read it through getCurrentPlaylist; LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent and never reset, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read it,
     * while other components read the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio162599_PlaylistManager() {
        // The string names the worker thread.
        super("Audio162599_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences hold no entry yet; setStatus stores an enum name, which
     * valueOf parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expansion runs, isLoading and
     * isSaving both return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // If we are in the middle of saving the playlist
            // we don't want to cancel.
            if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null && 
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();        
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING, but
                // a cancelled load keeps LOADING until the branch below sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // EXTRA_STATUS carries the status loadPlaylist set, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already held in the static field, so a LOAD or
                // an earlier EXPAND must have set it; otherwise the branch ends in ERROR_EXPANDING
                // with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each of the four resource ids falls back to 0 when its extra is absent, and
                    // all four are passed to getStringArray, so callers need to supply every one.
                    int defaultValue = 0;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
                            defaultValue);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                            defaultValue);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                            defaultValue);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                            defaultValue);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty; savePlaylist
                    // still rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                saveAfterExpanding);
                    }
                    // A cancel that arrived earlier in this instance ends the job before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(currentPlaylist.id, 
                                        currentPlaylist.title);
                                if (cancelled) {
                                    // A cancel may have arrived before this expander was assigned
                                    playlistExpander.cancel();
                                }
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander is given the current playlist's id, title,
                                    // author, description, info and image, while the tracks come
                                    // from the four arrays.
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.info = currentPlaylist.info;
                                    playlistExpander.image = currentPlaylist.image;
                                    playlist = playlistExpander.expand(files, titles, 
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // As in LOAD, cancellation takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // setCurrentPlaylist runs before sendBroadcast for the same reason as
                            // in LOAD.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is in the static field; with none set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent waits behind
     * the running job on the worker thread; handling CANCEL here is what lets it interrupt a job
     * in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation but spares the
                // loader during a save.
                this.stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is young enough; every
     * other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel from the main thread can reach the loader during load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the load time itself is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (! playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. With the default limit of 86400000 ms, a
                    // file saved 25 hours earlier has an age of 90000000 and is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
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
     * Success ends in SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy sees SAVING and lets the
            // write finish.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    success = true;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first; commit then writes synchronously on the calling thread, so
     * getStatus callers see the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS reads the status field, so callers set the failure status before calling this;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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
}
