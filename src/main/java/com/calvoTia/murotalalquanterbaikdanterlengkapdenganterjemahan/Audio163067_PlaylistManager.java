package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the worker thread of an IntentService. The current status is
 * kept in SharedPreferences and results are reported through broadcasts.
 */
public class Audio163067_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields. Each load or save replaces this
     * loader, so cancelling always reaches the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written by setStatus; starts as UNKNOWN until the first intent is
     * handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL. Nothing here resets it, so once set, every later load or expand
     * handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * readStatus and setStatus share this file and key, which lets other components read the
     * status through the static helpers.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /* Intents: Actions */
    public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.CANCEL";

    /* Intents: Broadcasts */
    /** Broadcast sent when playlist successfully loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast sent when playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast sent when playlist successfully expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast sent when playlist successfully saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast sent when an error occurs. */
    public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.ERROR";

    /* Intents: Extras - Input */
    /** Intent extra key for the name of the playlist file. */
    public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    /** Intent extra key for the resource id of the audio files list array. */
    public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    /** Intent extra key for the resource id of the titles array. */
    public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    /** Intent extra key for the resource id of the descriptions array. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra key for the resource id of the track types array. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Intent extra key indicating whether to save the playlist immediately after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Intent extra key for the amount of time from when the specified playlist was last saved before
     * it is considered stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* Intents: Extras - Output */
    public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

    /** Singleton containing the currently loaded Playlist. */
    private static Playlist currentPlaylist;

    /**
     * Creates an "Audio163067_PlaylistManager" worker thread.
     */
    public Audio163067_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio163067_PlaylistManager");
    }


    /** Returns the currently loaded Playlist singleton. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current Playlist singleton.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last stored status from SharedPreferences and returns it to the caller.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // Returned when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Renaming an enum constant therefore breaks reading a status stored under the old
            // name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * We are expanding if the current status is EXPANDING, otherwise not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads SharedPreferences on every call, so it reflects the latest commit from setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * We are loading/expanding if the current status is LOADING or EXPANDING, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * We are saving/expanding if the current status is SAVING or EXPANDING, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * No-op creation event.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cleanup tasks when the Service is to be destroyed. Cancels any load or expansion that is still
     * running.
     */
    @Override
    public void onDestroy() {
        // A loader is cancelled only when the status is not SAVING, so a save that set SAVING is
        // left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Mark the running load as cancelled.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander is cancelled if it has started or is running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel the running expansion.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService Callback method. Passed an input intent that describes the desired action to take.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist newPlaylist;
        String playlistToExpandId;
        boolean saveAfterExpanding;
        Resources res;

        // With a null intent nothing is done and the status is unchanged.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                newPlaylist = null;

                // Set before the filename is checked, so readers see LOADING even when the request
                // ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename gives ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    newPlaylist = loadPlaylist(filename, maxAge);

                    // Checks the flag, the loader, and any expander left over from an earlier
                    // EXPAND. Any of these reports the load as cancelled, even if a playlist was
                    // read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null covers not found, stale and failed loads; the status name in the
                        // broadcast tells them apart.
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so receivers already see
                                // the new playlist.
                                setCurrentPlaylist(newPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Set first, so isExpanding is true for the whole request, including the early
                // error paths.
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = null;
                saveAfterExpanding = false;

                // Expansion always works on the current playlist. When none is loaded,
                // ERROR_EXPANDING is broadcast with no filename or id.
                final Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;

                    // All four resource ids are required. A missing extra defaults to 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check. A save may then be requested and
                    // ends as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null && (res = getResources()) != null) {
                        // A new expander is made per request and replaces the field, so cancel and
                        // onDestroy act on this one.
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            playlistExpander.cancel();
                        }
                        if (playlistExpander != null) {

                            // The arrays are passed to expand in this order: files, titles,
                            // descriptions, track types.
                            String scripts[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // Header fields are copied from the loaded playlist; the id and title
                            // go in through the constructor.
                            playlistExpander.title = playlistToExpand.title;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.category = playlistToExpand.category;

                            newPlaylist = playlistExpander.expand(scripts, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation wins over a built result; the result is then dropped and the
                    // current playlist is kept.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before any save; a save then moves the status on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(loadedIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast, and reports
                        // through its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when building gave no playlist without a cancel, or when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.

            }
        }
    }

    /**
     * onStartCommand handles the ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread before the intent is queued. The cancel
                // therefore takes effect at once instead of waiting behind queued work. stopSelf()
                // without a start id stops the service even while intents are still queued.
                cancelled = true;

                // Stop any running load, save or expansion
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        // Must be called so IntentService queues the intent. A queued ACTION_CANCEL is then
        // ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from local storage.
     * @param filename The name of the playlist file.
     * @param maxAge The maximum age in milliseconds; zero or less means no limit.
     * @return The loaded Playlist, or null if not found, stale or an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist loaded = null;
        long currentTime, age;

        // Kept in the field so ACTION_CANCEL and onDestroy can mark it cancelled while open is
        // running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled open returns null and sets no status here; a failed one sets
                // ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    age = currentTime - playlistStore.timestamp;
                    // Example: maxAge 86400000 (one day) and a file saved 90000000 ms ago gives
                    // age > maxAge, so STALE. A negative age, with the saved time after now, is
                    // also STALE unless maxAge <= 0.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loaded = playlistStore.getPlaylist(this);
                        // FRESH is set whatever getPlaylist returns, so a null read still gives
                        // FRESH with a not-loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No file found.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure during open or read ends here.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Stores the playlist into local storage.
     * @param playlist The playlist to save.
     * @param filename The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel or onDestroy reaches the writer.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returns early so the error status and broadcast below are skipped.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the new status and updates SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, because broadcastError reads it for the broadcast.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // setStatus is only called from the worker thread, so the blocking commit() does
                // not hold the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // Uses the current status field, so callers set the status before calling this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
