/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * with a broadcast. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can save the result. SAVE writes the current playlist to a file. A
 * successful load or expand replaces a static playlist field. Each status change goes through
 * setStatus, which keeps it in a field and writes it to shared preferences, so the static helpers
 * can read it from other components. CANCEL is acted on from onStartCommand, which sets flags that
 * the worker checks between steps.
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

public class Audio162550_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand match these action strings with equals against the
     * intent's action.
     */
    static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast adds CATEGORY_DEFAULT. LOADED and SAVED carry the filename, NOT_LOADED
     * carries the status and filename, EXPANDED carries the playlist id, and ERROR carries the
     * status plus whichever of filename and playlist id is non-null.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys use a different prefix from the action and broadcast strings, so senders
     * and receivers have to use the constants rather than rebuild the strings.
     */
    static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file and key hold the name of the last status set, and readStatus parses it
     * back with valueOf.
     */
    static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    /**
     * The field is static, so it is shared by every instance and reachable through the static
     * accessors. Load and expand replace it only when they succeed.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent writes them from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * It is set only by a CANCEL intent and is never cleared by this class.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or the key is absent. valueOf throws
     * IllegalArgumentException for any string that is not an enum constant name, and setStatus
     * only ever stores such names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

    }
    /**
     * This and the other helpers read the persisted status rather than the instance field, so any
     * component holding a context can query it without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio162550_PlaylistManager() {
        // The name passed to the IntentService constructor is used to name its worker thread.
        super("Audio162550_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        return;
    }

    /**
     * This runs on the main thread, so a CANCEL takes effect while a LOAD or EXPAND is still
     * running on the worker. The loader is stopped by setting its state directly, and the expander
     * by calling cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
                // handed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loading...
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the read and ends in ERROR_LOADING. The error
                // broadcast carries the filename extra only when it is non-null, so an empty
                // string is still sent.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Did we load the playlist without being cancelled?
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            // Notify listeners that the playlist was loaded.
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only here, on a successful load,
                                // and the status stays FRESH as loadPlaylist set it.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Notify listeners that no playlist was loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding...
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always starts from the current playlist. If none has been loaded, it goes
                // straight to ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    Resources r = getResources();
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource id, and getStringArray
                    // throws Resources.NotFoundException for it. The sender must therefore supply
                    // all four ids.
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename passes this check: with the flag true, savePlaylist receives
                    // null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null && r != null) {
                        // The expander is stored in the field before expand runs, so
                        // onStartCommand and onDestroy can cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        if (expander != null) {
                            // The arrays are passed to expand in the order files, titles,
                            // descriptions, track types.
                            final String[] array = r.getStringArray(filesArrayResId);
                            final String[] titles = r.getStringArray(titlesArrayResId);
                            final String[] descriptions = r.getStringArray(descriptionsArrayResId);
                            final String[] trackTypes = r.getStringArray(trackTypesArrayResId);
                            expander.author = playlist.author;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            newPlaylist = expander
                                .expand(array, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                    // Did we expand the playlist successfully?
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify listeners that the playlist was expanded.
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The EXPANDED broadcast goes out before any save, so listeners
                                // see the new playlist while the status moves on to SAVING and
                                // then SAVED or ERROR_SAVING.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist currently holds. If nothing was loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a save in progress. Otherwise a loader that is still loading or saving is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled, and one that has already
        // finished is left as it is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes to the preferences
        // synchronously, so readStatus sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the read succeeded and the file is young enough. For example, with
     * maxAge 86400000 and a file modified two days ago, age is 172800000, giving STALE and null. A
     * future timestamp gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        long timestamp;
        // The loader is assigned to the field before load runs, so a CANCEL arriving on the main
        // thread can mark it while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the read, so the age is measured from when the
                // load started rather than from when it finished.
                timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null. A failure sets ERROR_LOADING; a cancel
                // leaves the status as it was.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = timestamp - loader.timestamp;
                    // When maxAgeMilliSecs is 0 or less, a file of any age is accepted. FRESH is
                    // set only after getPlaylist has returned.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) { // Playlist does not exist yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a SAVE before any successful load, or a null or empty filename,
        // ends in ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            boolean playlist_saved = false;
            // This replaces the loader field with one wrapping the playlist, so onDestroy's check
            // of the loader applies to this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The flag becomes true only after save returns. An IOException leaves it
                    // false, which leads to the ERROR_SAVING branch below.
                    playlist_saved = true;
                    // Send broadcast to indicate playlist saved ok.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    // Will drop down to below because playlist_saved flag is still false.
                    e.printStackTrace();
                }
            }
            if (!playlist_saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus first, and every
     * call site in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error and status.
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
