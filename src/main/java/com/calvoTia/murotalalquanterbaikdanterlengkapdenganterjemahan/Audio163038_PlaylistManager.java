package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlist files in a background thread
 * and returns the results via Broadcasts. All Broadcasts should be registered
 * for the category "android.intent.category.DEFAULT".
 * <p>
 * <ul>
 * <li>If a Playlist is successfully loaded, an Intent is Broadcast with the
 * action BROADCAST_PLAYLIST_LOADED. The Extra EXTRA_FILENAME will have been
 * set to the path of the file that was loaded.</li>
 * <li>If the file was read but no Playlist was loaded (for example because it
 * was not found or is stale), an Intent is Broadcast with the action
 * BROADCAST_PLAYLIST_NOT_LOADED. The Extra EXTRA_STATUS is set to the
 * PlaylistStatus name of the reason, and the Extra EXTRA_FILENAME to the path
 * of the file.</li>
 * <li>If a Playlist is successfully expanded, an Intent is Broadcast with the
 * action BROADCAST_PLAYLIST_EXPANDED. The Extra EXTRA_PLAYLIST_ID will have
 * been set to the Playlist's id.</li>
 * <li>If a Playlist is successfully saved, an Intent is Broadcast with the
 * action BROADCAST_PLAYLIST_SAVED. The Extra EXTRA_FILENAME will have been set
 * to the path of the file written.</li>
 * <li>If a problem occurs or an operation is cancelled, an Intent is Broadcast
 * with the action BROADCAST_ERROR. If applicable, the Extra EXTRA_FILENAME
 * will have been set to the file being loaded or saved, and the Extra
 * EXTRA_PLAYLIST_ID to the id of the Playlist being expanded. The Extra
 * EXTRA_STATUS will be set to the PlaylistStatus name of the error.</li>
 * </ul>
 * <p>
 * Loading is performed by a PlaylistLoader that's stored in a member variable
 * so that the operation can be cancelled.
 * <p>
 * Expanding is performed by a PlaylistExpander that's stored in a
 * member variable so that the operation can be cancelled.
 * <p>
 * The most recent status is saved in a SharedPreference and can be read
 * with readStatus().
 */
public class Audio163038_PlaylistManager extends IntentService {
    /**
     * Defaults
     */
    // 24 hours in milliseconds.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * The actions and extras that the service responds to
     */
    public static final String ACTION_LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.CANCEL";

    /**
     * The actions and extras that the service broadcasts
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used by the IntentService
     */
    public Audio163038_PlaylistManager() {
        // The name given to IntentService names its worker thread; onHandleIntent runs there and
        // handles one Intent at a time.
        super("Audio163038_PlaylistManager");
    }

    /**
     * The currently loaded Playlist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set to true when Playlist load or expansion is cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * Load status of Playlist (saved in a SharedPreference)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the in-memory status and stores its name under "STATUS". commit() writes
     * synchronously, so readStatus in another component sees the value once this returns.
     * broadcastError reports this field, so set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Read the most recently saved status of the Playlist
     *
     * @return The PlaylistStatus that reflects the most recent
     * status of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException for a name that is no PlaylistStatus constant, so renaming a
        // constant breaks values already stored by setStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper
                .getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Specify the PlayList that is currently loaded.
     *
     * @param playlist The Playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Used to load a Playlist. The loader is kept in a member variable so that
     * the operation can be cancelled.
     * <p>
     * NOTE: Sets the load status.
     *
     * @param filename The name of the file to load the playlist from.
     * @param maxAge   The maximum age of a Playlist; if exceeded the Playlist
     *                 is reported as stale. A value of 0 or less disables the check.
     * @return The Playlist that was created, or null if no Playlist was
     * loaded.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load() so that an ACTION_CANCEL handled in onStartCommand can
        // reach this loader while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before opening, so time spent opening the file does not count towards the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled loader sets no status here. When called from onHandleIntent it
                // stays LOADING, and null is returned. A failed loader sets ERROR_LOADING.
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    // With the default of 86,400,000 ms, a file stamped 25 hours earlier has age
                    // 90,000,000 and is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE unless maxAge is 0 or less.
                    long age = now
                            - playlistLoader.timestamp;
                    if (maxAge <= 0 ||
                            (age >= 0 &&
                                    age <= maxAge)) {
                        // Load the playlist
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or this
                // catch is unreachable and will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cleans up by cancelling the loader and/or expander
     */
    @Override
    public void onDestroy() {
        // Cancel loads (but not saves) and expansions
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                &&
                (playlistLoader.isRunning()
                        || playlistLoader.isPending())) {
            // Cancels by writing the loader's state directly. The loader's isCancelled() then
            // reports it, which onHandleIntent checks after loading.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                &&
                (playlistExpander.isRunning()
                        || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Used to save a Playlist. The loader that writes it is kept in a member
     * variable.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to write to.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null or empty filename, or no playlist, gives ERROR_SAVING. The error broadcast
        // carries EXTRA_FILENAME only when filename is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the loader exists, so onDestroy sees SAVING and leaves this write running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, which then can no longer be cancelled through
        // the field.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcast an error encountered during an operation
     *
     * @param filename   The filename of the playlist
     * @param expandedId The id of the playlist being expanded
     */
    private void broadcastError(String filename,
                                String expandedId) {
        // The status extra comes from the current field. Null arguments leave their extras out.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
        }
        sendBroadcast(intent);
    }

    /**
     * All executed Intents arrive on a single thread and are processed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Get the file to load
                String filename = intent
                        .getStringExtra(Audio163038_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the 24-hour default applies. Pass 0 or less to skip the age
                // check.
                long maxAge = intent
                        .getLongExtra(Audio163038_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Create and load the Playlist
                    Playlist playlist = loadPlaylist(filename,
                            maxAge);

                    // Make sure the operation wasn't cancelled
                    if (!cancelled
                            &&
                            (playlistLoader == null
                                    ||
                                    !playlistLoader.isCancelled())
                            &&
                            (playlistExpander == null
                                    ||
                                    !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(Audio163038_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if the loader was cancelled without an exception.
                            broadcast.putExtra(Audio163038_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio163038_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // cancelled is never reset in this class. Once set, every later load on
                        // this instance ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored so that isExpanding and the other static checks report expansion while it
                // runs.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so this request works on one playlist even if
                // setCurrentPlaylist is called elsewhere meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    // Kept so that error broadcasts name the playlist being expanded, even when no
                    // new playlist is built.
                    String expanded = current.id;
                    boolean saveToFile = false;
                    // Get the resources to expand the Playlist with
                    int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still allows saving.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveToFile =
                                intent
                                        .getBooleanExtra
                                                (EXTRA_SAVE_AFTER_EXPANDING,
                                                        false);
                    }
                    // Create and expand the Playlist
                    Playlist playlist = null;
                    // A cancel that arrived before the expander exists is reported here, and
                    // nothing is built.
                    boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(current.id,
                                    current.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                playlistExpander.cancel();
                            }
                            if (playlistExpander != null) {
                                // All four resource ids must be supplied. 0 is never a valid
                                // resource id, and getStringArray throws
                                // Resources.NotFoundException for it, which is not caught here.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.image = current.image;
                                playlist = expander
                                        .expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Make sure the operation wasn't cancelled
                    if (cancelledBeforeStart) {
                        // Already reported above, and nothing was built.
                    } else if ((playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        // Cancellation is checked after building, because it can happen during the
                        // build. It wins over a playlist that was built anyway.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanded);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast and before saving, so both see the
                            // expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get it before SAVED
                        // or the save error.
                        if (saveToFile) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expanded);
                    }
                } else {
                    // Without a current playlist there is no id to report, so EXPANDING fails
                    // without EXTRA_PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Get the file to save the playlist to
                String filename =
                        intent
                                .getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist. If none is loaded, the result is ERROR_SAVING
                // and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP. Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Handle a request to start the service and process an Intent.
     *
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued. A cancel therefore takes effect
        // while the worker thread is still busy with an earlier Intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service whatever other requests started
                // it, and onDestroy then runs.
                stopSelf();
            }
        }
        // super queues every Intent, ACTION_CANCEL included, which then reaches onHandleIntent as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Used to load a Playlist. This must be a member variable so that
     * the operation can be cancelled after it has begun.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    /**
     * Used to expand a Playlist. This must be a member variable so that
     * the operation can be cancelled after it has begun.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Tell if the Expander is currently expanding
     *
     * @return True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any component even after the service has
        // stopped. The answer stays EXPANDING until setStatus runs again.
        return (readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * Tell if the Loader is currently loading or expanding
     *
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // True only for the two persisted states LOADING and EXPANDING.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tell if the Loader is currently saving or expanding
     *
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // True only for the two persisted states SAVING and EXPANDING.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
