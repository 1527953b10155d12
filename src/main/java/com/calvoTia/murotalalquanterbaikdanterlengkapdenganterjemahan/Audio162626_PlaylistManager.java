/*
 * Runs playlist load, expand and save jobs as an Android IntentService, one queued intent at a
 * time on a worker thread, and reports each outcome through a broadcast. The resulting playlist is
 * kept in a static field that other classes read through getCurrentPlaylist. Every status change
 * goes into a private SharedPreferences file, so other components can ask whether work is in
 * progress through the static isLoading, isSaving and isExpanding checks without holding this
 * service. A CANCEL intent is caught in onStartCommand on the main thread, outside the queue. It
 * flags the running loader or expander and stops the service, and onDestroy cancels whatever is
 * still pending.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162626_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and stays readable by other classes.
     * Broadcasts carry only a filename or id, so receivers fetch the playlist itself from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand, and nothing in this class clears it. Because
     * stopSelf follows, it stays true for the rest of this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and onDestroy read it
     * instead of going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio162626_PlaylistManager() {
        super("Audio162626_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load returns null without changing status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that time spent reading the file does not count toward its
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentTime - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. With maxAge 86,400,000
                    // (one day), a file stamped 90,000,000 ms earlier is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if ( (maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge)) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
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
     * Works without a service instance by reading the status that setStatus persisted. The
     * preference file name must match the one in setStatus. The stored string is always a constant
     * name, because setStatus writes status.name(), so valueOf can resolve it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager",
                MODE_PRIVATE);
        if ( (preferences != null) && (preferences.contains("STATUS")) ) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {

        if ( (playlist != null) && (savedPlaylistFilename != null) &&
                (!"".equals(savedPlaylistFilename)) ) {
            setStatus(PlaylistStatus.SAVING);
            // Reassigning loader means that onDestroy, which skips cancelling while status is
            // SAVING, leaves this save to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, savedPlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                            savedPlaylistFilename );
                    sendBroadcast(broadcastIntent);

                    return;     // success
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // We only get here if the save did not succeed.

        setStatus(PlaylistStatus.ERROR_SAVING);
        // setStatus must run first, because broadcastError puts the current status field into the
        // STATUS extra.
        broadcastError(savedPlaylistFilename, null);
    }

    /**
     * Updates the in-memory field and the shared preference together. commit writes synchronously,
     * so a component calling readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each call site passes either a filename (load or save) or a playlist id (expand), and an
     * extra is added only when its argument is non-null.
     */
    private void broadcastError(String playlistFilename, String minimalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                status.name() );
        if (playlistFilename != null) {
            broadcastIntent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                    playlistFilename );
        }
        if (minimalPlaylistId != null) {
            broadcastIntent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                    minimalPlaylistId );
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left running so the file is written out; only a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ( (expander != null) && ( expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before any work starts, so isLoading is true for other
            // components for the whole load.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.LOAD".equals(action)) {
                // load saved playlist, expanded or unexpanded
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000);     // default to 1 day (24x60x60x1000 milliseconds)
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries whatever filename came in.
                if ( (filename == null) || ("".equals(filename)) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // A cancel arriving through onStartCommand during this call either marks the
                    // loader or sets cancelRequested, and the check below catches both.
                    final Playlist playlist = loadPlaylist(filename, maxAge);


                    // Discard loaded playlist if cancel requested
                    if (cancelRequested ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()) ) {

                        // The cancel check comes before the success check, so a playlist that
                        // finished loading while a cancel arrived is discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) { // successful
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                                    filename );
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {  // error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status holds the reason loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                                status.name() );
                        broadcastIntent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                                filename );
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // expand minimal playlist

                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the whole expansion working on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist minimalPlaylist = currentPlaylist;
                if (minimalPlaylist != null) {
                    // Kept for the error broadcasts that follow, which identify the playlist by
                    // this id.
                    String minimalPlaylistId = minimalPlaylist.id;
                    // Each resource-id extra must name a string-array resource. The default 0
                    // names none, and getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                            0 );
                    final int titlesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                            0 );
                    final int descriptionsResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0 );
                    final int trackTypesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0 );
                    final String filename = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ( ! "".equals(filename) ) &&
                            intent.getBooleanExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion began ends the job here without
                    // building anything.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, minimalPlaylist.id);
                        return;
                    }
                    else {
                        if (minimalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(minimalPlaylist.id, minimalPlaylist.title);
                                if (cancelRequested) {
                                    // A cancel may have arrived before this expander was assigned
                                    expander.cancel();
                                }
                                if (expander != null) {
                                    String[] pathList = resources.getStringArray(filesResId);
                                    String[] titleList = resources.getStringArray(titlesResId);
                                    String[] descriptionList = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeList = resources.getStringArray(trackTypesResId);

                                    // Copies the minimal playlist's description, info, author and
                                    // image onto the expander so that build carries them over.
                                    expander.description = minimalPlaylist.description;
                                    expander.info = minimalPlaylist.info;
                                    expander.author = minimalPlaylist.author;
                                    expander.image = minimalPlaylist.image;
                                    expandedPlaylist = expander.expand(pathList, titleList,
                                            descriptionList, trackTypeList).build();
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }

                    // Checked before the success branch, so an expander cancelled mid-expansion
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minimalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {    // successful
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the minimal one before the broadcast,
                            // so receivers reading getCurrentPlaylist see the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id );
                            sendBroadcast(broadcastIntent);

                            // The save runs only after the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error. Status
                            // moves on to SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                    else {  // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, minimalPlaylistId);
                    }
                }
                else {
                    // No current playlist is loaded to expand, so the error broadcast has neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.SAVE".equals(action)) {
                // save current playlist, expanded or unexpanded
                setStatus(PlaylistStatus.SAVING);
                final String savedPlaylistFilename = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds when this intent is reached. When it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, savedPlaylistFilename);
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run, which cancels any expander and any
                // loader that is not saving.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent. There the
        // CANCEL branch does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
