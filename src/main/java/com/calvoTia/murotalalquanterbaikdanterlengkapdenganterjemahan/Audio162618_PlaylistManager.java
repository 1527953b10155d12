/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current Playlist in a static field that each request reads or replaces. LOAD reads a
 * saved file through a PlaylistLoader and rejects it when it is older than a maximum age. EXPAND
 * builds tracks from four string-array resources with a PlaylistExpander and can go on to save the
 * result. SAVE writes the shared playlist. Each step records a PlaylistStatus both in memory and
 * in shared preferences and reports its outcome as a broadcast, while a CANCEL intent is handled
 * on the main thread in onStartCommand and flags the current loader or expander through volatile
 * fields.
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

public class Audio162618_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, and onDestroy checks it for SAVING. It is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances and with callers through getPlaylist and setPlaylist: LOAD
     * and EXPAND replace it, and EXPAND and SAVE read it. Inside onHandleIntent a local variable
     * of the same name shadows it, so there the static is reached only through the accessors.
     */
    private static Playlist playlist = null;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker. Nothing in this class
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Most recent loader from a load or save, kept so that CANCEL and onDestroy can mark it
     * cancelled while the worker is still inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Most recent expander. It stays assigned after expanding ends, so a later LOAD also treats
     * its cancelled state as a cancel.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Actions */
    protected static final String ACTION_LOAD   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.CANCEL";

    /** Broadcast Actions */
    protected static final String BROADCAST_PLAYLIST_LOADED    = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status name in EXTRA_STATUS and, where known, the filename or playlist
     * id.
     */
    protected static final String BROADCAST_ERROR              = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.ERROR";

    /** Intent extras */
    protected static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    /**
     * Overrides MAX_AGE_MILLISECS for one LOAD; zero or a negative value turns off the age check
     * in loadPlaylist.
     */
    protected static final String EXTRA_MAX_AGE  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    /**
     * Each of these four extras is a string-array resource id read by EXPAND; an absent extra
     * comes through as 0.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Asks EXPAND to save its result to EXTRA_FILENAME; an empty filename turns this off.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Preferences */
    protected static final String PREFS_PLAYLIST_MANAGER = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager";
        protected static final String PREF_STATUS = "STATUS";

	/** Default maximum age (in milliseconds) of a saved playlist before it is treated as stale */
	private static final long MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	                          // d  h  m  s  ms

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(Audio162618_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * The field is updated first so a broadcast built right afterwards carries the new value.
     * commit then writes synchronously, so a getStatus call elsewhere sees the same value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so any component holding a
     * ContextWrapper can ask about the service's last recorded step.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = Audio162618_PlaylistManager.getStatus(contextWrapper);
        return st == PlaylistStatus.SAVING
            || st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = Audio162618_PlaylistManager.getStatus(contextWrapper);
        return st == PlaylistStatus.LOADING
                || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = Audio162618_PlaylistManager.getStatus(contextWrapper);
        return st == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        Audio162618_PlaylistManager.playlist = newPlaylist;
    }

    /**
     * Callers set the status just before calling this, so receivers learn which step failed from
     * EXTRA_STATUS. The filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    public Audio162618_PlaylistManager() {
        super("Audio162618_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops background work when the service goes away. A loader is left alone while the status is
     * SAVING so that a save in progress is not cut short, and the expander is cancelled only if it
     * is still pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches work that is
     * already running on the worker thread instead of waiting behind it. The CANCEL intent is
     * still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The no-argument stopSelf asks the service to stop whether or not other intents
                // are still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one intent at a time on the worker thread. Each branch ends by setting a final
     * status and sending one broadcast, except that EXPAND with autosave also sends the broadcast
     * from the save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast omits the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the load result, even when a
                    // playlist was read. The expander check uses whatever expander an earlier
                    // EXPAND left in the field.
                    if (cancelled || (loader != null && loader.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared one before the broadcast
                                // is sent, so a receiver that calls getPlaylist sees it.
                                Audio162618_PlaylistManager.setPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // loadPlaylist has already set the status to STALE, NOT_FOUND or
                            // ERROR_LOADING. That status is passed on in EXTRA_STATUS.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; without one it
                // fails with ERROR_EXPANDING.
                playlist = Audio162618_PlaylistManager.getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Kept so that the error broadcasts below can still name the playlist after
                    // the local variable has been cleared.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns autosave off, but a null one does not, because
                    // comparing an empty string with null gives false. savePlaylist then reports
                    // ERROR_SAVING for the null filename.
                    boolean autoSave =
                        !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expansion starts ends the request here with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }
                            if (expander != null) {
                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions, types.
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and title, so the
                                // display metadata is copied over by hand.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                // The result of expand is built into a new Playlist, which
                                // replaces the local one.
                                playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    // A cancel during expansion takes priority over a playlist that was already
                    // built, so nothing is published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is published as the shared one before the
                            // EXPANDED broadcast is sent, as in LOAD.
                            Audio162618_PlaylistManager.setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers then see either
                        // SAVED or an error broadcast with ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared playlist; a null playlist or a missing filename becomes
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlist = Audio162618_PlaylistManager.getPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, read failure, staleness, a missing file or an I/O error. The status
     * records which one, except that cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field so that CANCEL and onDestroy can reach this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age check ignores how long the read
                // took. For example, with maxAge 86,400,000, a file stamped at 10,000,000 and a
                // now of 100,000,000 give an age of 90,000,000, which is over the limit, so the
                // result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                    // A loader that is both cancelled and failed still records ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = (now - loader.timestamp);
                    // A maxAge of zero or less turns off the age check. A negative age means the
                    // timestamp is later than now, and it also counts as stale.
                    if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else {
                        // The playlist is built from the loader only after the age check passes.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename fails before any loader is made. Otherwise the
     * SAVING status also keeps onDestroy from cancelling the new loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist and replaces any loader left in the field by a
            // previous load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
