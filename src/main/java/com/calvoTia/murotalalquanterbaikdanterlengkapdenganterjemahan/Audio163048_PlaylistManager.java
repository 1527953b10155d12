/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker, and keeps the
 * result in a static currentPlaylist that other classes read and replace through the static
 * accessors. LOAD reads a file through a PlaylistLoader and rejects the file if it is older than a
 * maximum age. EXPAND builds a new playlist from currentPlaylist plus four string-array resources.
 * SAVE writes currentPlaylist to a file. Each step's status is written to shared preferences so
 * the static readStatus helpers can report it from any context, and each outcome is announced with
 * a broadcast. A CANCEL intent is acted on in onStartCommand, ahead of the queue, by flagging the
 * service and the active loader or expander.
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

public class Audio163048_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
     * their extras, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset in this class, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared by every service instance and by callers of the static accessors; LOAD and
     * EXPAND replace it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    public Audio163048_PlaylistManager() {
        super("Audio163048_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist with the specified filename.
     * @param filename The playlist's name.
     * @param maxAge The maximum age of the file in milliseconds.
     * @return The playlist which corresponds to the filename if it's not too
     * old or <b>null</b> otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Get the current playlist from storage
        Playlist result = null;

        // Kept in the field so that a cancel from onStartCommand can mark this loader while load
        // is running.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
            try {
                // The time is taken before the read, so the age is measured from the moment
                // loading began.
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                // A loader that was cancelled without failing sets no status here, leaving LOADING
                // in place for onHandleIntent's cancel branch to replace.
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    long millisSinceLastModification = currentTimeMillis - storage.timestamp;
                    // A maxAge of zero or less turns the age check off. With the default of
                    // 86400000 ms, a file modified 90000000 ms ago is STALE and null is returned.
                    // A timestamp ahead of now gives a negative age, which is also STALE.
                    if(maxAge > 0 && (millisSinceLastModification<0 || millisSinceLastModification>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when none is stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            String persistedStatus = "STATUS";
            if(preferences.contains(persistedStatus)) {
                result = PlaylistStatus.valueOf(preferences.getString(persistedStatus, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename; the early return keeps the error path from running.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if(toSave != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Attempt to save
            storage = new Playlist.PlaylistLoader(toSave);
            if(storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedAction = new Intent();

                savedAction.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedAction.addCategory(Intent.CATEGORY_DEFAULT);
                savedAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(savedAction);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name and with whichever of filename and playlist id is
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorAction = new Intent();

        errorAction.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.broadcast.ERROR");
        errorAction.addCategory(Intent.CATEGORY_DEFAULT);
        errorAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) errorAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null) errorAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorAction);
    }

    /**
     * These checks read the persisted value rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // is not interrupted; a running or pending expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING && storage!=null && (storage.isRunning() || storage.isPending())) {
            // Mark the loader as cancelled
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
        // SAVE jobs never overlap.
        if(intent!=null) {
            String action = intent.getAction();
            boolean saveAfterExpanding = false;
            String filename;
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86400000 ms, which is one day.
                long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if(cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        // Broadcast Loaded
                        if(loadedPlaylist != null) {
                            Intent loadedAction = new Intent();

                            loadedAction.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedAction.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = loadedPlaylist;

                            loadedAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(loadedAction);
                        }
                    } else {
                        // Broadcast Not Loaded
                        Intent notLoadedAction = new Intent();

                        // The STATUS extra carries whatever status loadPlaylist left, so receivers
                        // can tell a stale file from a missing or unreadable one.
                        notLoadedAction.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedAction.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        notLoadedAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notLoadedAction);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist basePlaylist = null;
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expand currentPlaylist with the provided resources
                basePlaylist = currentPlaylist;
                if(basePlaylist!=null) {
                    Resources resources = null;
                    String playlistId = null;

                    playlistId = basePlaylist.id;

                    int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test; in that case savePlaylist later reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started ends the job here, before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if(basePlaylist!=null && ((resources = getResources()) != null)) {
                        // Assigned to the field before use so onStartCommand can cancel it while
                        // expand is running.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        if(expander != null) {
                            // The four arrays are looked up by the resource ids from the intent
                            // and passed to expand in this same order.
                            String[] filesArr = resources.getStringArray(filesResId);
                            String[] titlesArr = resources.getStringArray(titlesResId);
                            String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArr = resources.getStringArray(trackTypesResId);

                            // Author, description and version are copied from the base playlist
                            // before expanding so that the built playlist carries them.
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            expanded = expander
                                    .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                    .build();
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled after
                    // build still reports CANCELLED_EXPANDING and currentPlaylist is left
                    // unchanged.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast Expanded
                        if(expanded != null) {
                            Intent expandedAction = new Intent();

                            expandedAction.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedAction.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            expandedAction.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            sendBroadcast(expandedAction);
                        }

                        // The save runs only after currentPlaylist has been replaced and the
                        // expanded broadcast sent, so listeners get PLAYLIST_EXPANDED before
                        // PLAYLIST_SAVED.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Retrieve the sourcePlaylist and save it
                filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; a null playlist leads to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while a queued job is still running instead of waiting behind it.
        if(intent!=null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163048.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(storage != null) {
                // Mark the loader as cancelled
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
