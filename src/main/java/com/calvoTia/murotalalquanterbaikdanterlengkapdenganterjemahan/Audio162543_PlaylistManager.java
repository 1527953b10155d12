/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. A load intent reads a stored playlist, keeps it only if it is young
 * enough, and puts it in a static slot shared across service instances. An expand intent builds a
 * fuller playlist from four string-array resources around the playlist in that slot, and can then
 * save it. A save intent writes the slot's playlist to a file. Each stage writes a status into
 * private shared preferences that other components poll through the static query methods, while a
 * cancel intent flags the running loader or expander as it arrives.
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

public class Audio162543_PlaylistManager extends IntentService {
    /**
     * Request actions. LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL takes
     * effect in onStartCommand as soon as it is delivered.
     */
    public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.SAVE";
    /**
     * Result actions. Every broadcast built here adds the DEFAULT category.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys, used both on incoming requests and on outgoing broadcasts.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    static final String SHARED_PREFERENCES_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager";
    static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and is shared between a load, a later
     * expand and a later save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onStartCommand and read on the worker thread, hence volatile. Nothing in this class
     * resets it to false on the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that a cancel or onDestroy, arriving from another thread, can reach the
     * job in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns whatever the last load, expand or setCurrentPlaylist left in the slot, or null if
     * none has.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when it counts as FRESH, and otherwise returns null with
     * the reason in status. For example, with maxAgeMillis 86400000 and a timestamp two hours old,
     * ageMillis is 7200000, so the playlist is FRESH. A timestamp in the future gives a negative
     * age, which is STALE unless maxAgeMillis is zero or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The clock is read before load, so the time spent loading is not counted toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                // A cancelled loader leaves status untouched here, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long ageMillis = currentTimeMillis - this.playlistStore.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.playlistStore.isCancelled()) {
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
     * Gives UNKNOWN when nothing has been stored yet. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(SHARED_PREFERENCES_STATUS_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets other code seed the slot before sending an expand or save intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty or null name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a loader, writes it, and broadcasts SAVED with the file name, or ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, which tells receivers which stage failed or was
     * cancelled. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These read the stored status rather than the field, so they work from any component without
     * a running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio162543_PlaylistManager() {
        super("Audio162543_PlaylistManager");
    }

    @Override // android.app.IntentService
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // The loader is flagged cancelled only when it is pending or running and no save is under
        // way, so a save in progress is not cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isPending() && !this.playlistStore.isRunning()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs when the cancel arrives, before any queued work. The intent still goes on to super
        // and is queued, but onHandleIntent does nothing for it.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time on the worker thread, in the order they arrive.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When no age is given, the default limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Any cancel flag seen after loading wins, even over a playlist that did load.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The slot is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here may be STALE, NOT_FOUND or ERROR_LOADING. A loader that
                    // failed without throwing also gives ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the playlist already in the slot, so a load or
                // setCurrentPlaylist must come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name reaches save, which reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that is already pending costs
                // no work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            this.playlistExpander.cancel();
                        }
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's id and title
                            // through the constructor, and its author, description and image
                            // through these fields. The four arrays are passed to expand together
                            // and then built.
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if it did build a
                // playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one in the slot before
                        // receivers are told.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The save reuses the name taken from the expand intent, and its result
                    // arrives as a separate SAVED or error broadcast after EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (!ACTION_SAVE.equals(action)) {
                // CANCEL was already handled in onStartCommand, so it and any unknown action do no
                // work here.
                ACTION_CANCEL.equals(action);
            } else {
                // Saves whatever the slot holds. savePlaylist overwrites this status with
                // ERROR_SAVING if the slot is empty or the name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
