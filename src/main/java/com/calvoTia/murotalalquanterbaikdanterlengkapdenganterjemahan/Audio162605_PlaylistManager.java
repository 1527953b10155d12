/*
 * Runs playlist work as an IntentService: queued LOAD, EXPAND and SAVE intents are handled one at
 * a time on a worker thread, and each outcome is announced by broadcast intents. A loaded or
 * expanded Playlist is kept in a static field that callers read and set through the package-level
 * accessors. EXPAND and SAVE both act on that field, so a LOAD or a setCurrentPlaylist call must
 * come first or they end in an error broadcast. Each status change is written to private
 * SharedPreferences so that other components can poll it through the static is* checks. CANCEL is
 * caught in onStartCommand on the main thread and flags the loader and expander that the worker
 * thread is using.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves a Playlist from/to a file in the background, and expands the
 * current Playlist into a full one from string-array resources.
 */
public class Audio162605_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every service instance and by callers, and it outlives a single
     * service run within the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread but also read by onStartCommand and onDestroy on the main
     * thread, hence volatile, like the two fields below.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in the code shown, so it is checked on every
     * later pass through onHandleIntent.
     */
    private volatile boolean cancelRequested;

    public Audio162605_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio162605_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Loads a Playlist from a file.
     * @param fileName name of file to load.
     * @param staleAfterMilliseconds length to retain Playlist as fresh.
     * @return the loaded Playlist, or null if it is missing, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String fileName, long staleAfterMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so the age below is measured from the
                // start of the load and not from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // If open reports cancel, status is left as the caller set it, on failure it is
                // ERROR_LOADING, and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // A limit of zero or less skips the age check. With the default of 86400000 ms
                    // (one day), a file stamped one hour ago (age 3600000) is FRESH and one
                    // stamped two days ago is STALE. A timestamp in the future gives a negative
                    // age, which also counts as STALE. Only the FRESH branch reads a playlist, so
                    // the STALE branch returns null.
                    if ((staleAfterMilliseconds <= 0) || ((age >= 0) && (age <= staleAfterMilliseconds))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so any component can query the status with its own context; it reads the same
     * preferences file and key that setStatus writes. If nothing has been stored yet, it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant, because valueOf throws for any
            // other string.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Writes the given playlist through a new loader. A null playlist, a null or empty file name,
     * or an IOException all reach the ERROR_SAVING path at the end; success returns early after
     * the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see a save in progress; it checks the
            // status so that it does not mark the save as cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistLoader != null) {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(saved);
                    return;
                } else {
                    return;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The status is set before the error broadcast because broadcastError copies the current
        // status into its STATUS extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences file together. commit() writes synchronously, so a
     * component polling readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both identifying extras are optional: load and save errors pass a file name, expand errors
     * pass a playlist id or nothing.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent error = new Intent();
        error.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistID != null) {
            error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(error);
    }

    /**
     * Checks status to determine if it is currently expanding.
     * @return true if it is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks status to determine if it is currently loading. Does not include saving.
     * @return true if it is loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus pStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks status to determine if it is currently saving.
     * @return true if it is saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus pStatus = readStatus(contextWrapper);
        // EXPANDING counts as saving here too, so during an expansion both isLoading and isSaving
        // report true.
        return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone; only a load that is running or still
        // pending is marked CANCELLED as the service goes away.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // When the caller gives no age limit, a file older than one day is treated as
                // stale.
                final long staleAfterMS = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, staleAfterMS);
                    // Checked after the load returns, because a CANCEL handled on the main thread
                    // may have flagged the loader or set cancelRequested while the worker was
                    // reading. Cancellation therefore wins over a result that was actually loaded.
                    if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist already sees the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // The STATUS extra holds what loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoaded);
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; the extras name the string-array resources that
                // supply file names, titles, descriptions and track types.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken up front so that the error broadcasts below can name the
                    // playlist even when expansion yields nothing.
                    final String playlistID = currentPlaylist.id;
                    final int fileNames = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypes = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING. An empty name turns
                    // saving off.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and title of the current playlist;
                            // the folder is copied separately below, before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (cancelRequested) {
                                // A cancel may have arrived before this expander was assigned
                                playlistExpander.cancel();
                            }
                            if (playlistExpander != null) {
                                // Each extra defaults to resource id 0 when absent, and the four
                                // arrays are read in full before expand is called.
                                final String[] files = resources.getStringArray(fileNames);
                                final String[] titlesArray = resources.getStringArray(titles);
                                final String[] descriptionsArray = resources.getStringArray(descriptions);
                                final String[] trackTypesArray = resources.getStringArray(trackTypes);

                                playlistExpander.folder = currentPlaylist.folder;

                                playlist = playlistExpander.expand(files, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so an expander cancelled during expand
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and the save that may follow writes this expanded playlist.
                            setCurrentPlaylist(playlist);
                            expanded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current at the time; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // any pending load or expansion.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
