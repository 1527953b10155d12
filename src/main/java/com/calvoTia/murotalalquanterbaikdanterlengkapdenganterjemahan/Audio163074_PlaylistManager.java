/*
 * Loads a playlist from a file, expands it with track data from string-array resources, and saves
 * it, handling one queued intent at a time on the IntentService worker thread. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions and reports each outcome as a broadcast carrying
 * filename, playlist id or status extras. The current playlist sits in a static field: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it, so one of them needs a prior successful LOAD or
 * a setPlaylist call. Each setStatus call also writes the status to private SharedPreferences,
 * where readStatus and the is* helpers poll it. A CANCEL intent is caught in onStartCommand on the
 * main thread and marks the running loader or expander cancelled.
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

public class Audio163074_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with any code in the process
     * that calls getPlaylist or setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The next four fields are volatile because onHandleIntent writes them on the worker thread
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio163074_PlaylistManager() {
        super("Audio163074_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load ends neither cancelled nor failed and the file is
     * young enough; otherwise it returns null with the reason left in status. The age is measured
     * from the loader's timestamp to the moment before loading began. With the default maxAge of
     * 86400000 ms and a timestamp 25 hours old, age is 90000000 > maxAge, so the status is STALE
     * and null is returned. A negative age is also STALE, and maxAge <= 0 turns the age check off.
     * A cancelled load that did not fail leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL or onDestroy can reach this
        // loader while load runs.
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                long now = System.currentTimeMillis();
                this.storage.load(this, fileName);
                if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                    long age = now - this.storage.timestamp;
                    if (maxAge > 0) {
                        if (age >= 0 && age <= maxAge) {
                            playlist = this.storage.getPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        playlist = this.storage.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an ERROR broadcast
     * without touching storage. Otherwise the status moves SAVING, then SAVED, and PLAYLIST_SAVED
     * is broadcast with the file name; an IOException from save ends in ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save's loader.
        this.storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage == null) {
            return;
        }
        try {
            this.storage.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
        } catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it right after. commit writes
     * synchronously, so the new status is visible to readStatus once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. setStatus stores enum names, so valueOf maps
     * them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * True for LOADING or EXPANDING, based on the last status persisted by setStatus.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio163074_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio163074_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING, based on the last persisted status.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio163074_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled on destroy only when the status is not SAVING, so stopping the
        // service does not cancel a loader while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86400000 ms, which is 24 h × 3600 s × 1000 ms.
            long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // A result is broadcast only if no CANCEL arrived and neither the loader nor the
                // expander reports cancelled; otherwise the outcome is CANCELLED_LOADING.
                if (!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    Intent resultIntent;
                    if (playlist != null) {
                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load, and
                            // before the broadcast, so receivers that call getPlaylist see the new
                            // one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(resultIntent);
                        }
                    } else {
                        resultIntent = new Intent();
                        resultIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                        resultIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(resultIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else {
                // A missing or empty file name fails at once without creating a loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlist;
            // Works on the current shared playlist; if none is set, the result is ERROR_EXPANDING
            // with no id in the broadcast.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = playlist = currentPlaylist;
            if (playlist != null) {
                boolean saveAfterExpanding;
                String playlistId = playlist.id;
                // All four resource ids default to 0. The caller must pass real string-array ids,
                // because getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // A null file name also passes this check and may request a save, but savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    saveAfterExpanding = false;
                }
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before the expander exists ends the expansion here, before
                // any resources are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts with the source id and title; the fields set below
                        // copy the remaining metadata, so the expanded playlist keeps them.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            this.expander.cancel();
                        }
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.source = sourcePlaylist.source;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            // The four arrays are handed over as parallel lists of files, titles,
                            // descriptions and track types.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel is checked first, so a cancel during expansion wins over a playlist
                // that was still built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sendBroadcast so receivers of PLAYLIST_EXPANDED can read the
                        // new playlist through getPlaylist.
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(resultIntent);
                    }
                    // The optional save runs after the EXPANDED broadcast, so the status then
                    // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; with none set, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, so onDestroy also runs and cancels the loader and
            // expander there.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
