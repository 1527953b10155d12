package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * The service handles these actions without blocking the UI thread and reports their
 * results by broadcasting Intents.
 *
 * There is the possibility to cancel the current save/load action.
 */
public class Audio162564_PlaylistManager extends IntentService {
    // helpers for loading, expanding and saving playlists asynchroneously
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation is signalled through them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is set only by a CANCEL start command and is never cleared in this class, so once set
     * it affects every intent still queued on this service instance.
     */
    private volatile boolean cancelled;

    // this reflects the last action performed.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static so the playlist outlives one service instance. LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio162564_PlaylistManager() {
        super("Audio162564_PlaylistManager");
    }

    /**
     * Load a playlist from persistent storage.
     * The actual result of the loading procedure can be determined by checking the
     * value of 'status', which can either be FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * @param filename name of the playlist file
     * @param maxPlaylistAgeMillisecs maximum accepted age of the playlist, 0 or less accepts any age
     * @return the loaded playlist, or null if it could not be used
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started, not from when reading finished.
            long currentTimeMillisecs = java.lang.System.currentTimeMillis();
            playlistStorage.load(this, filename);

            // A cancelled load returns without changing status, so status is still LOADING here.
            // onHandleIntent then decides between cancelled and not loaded.
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                // the operation was cancelled or failed. There is nothing to do.
                if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // loading the playlist file into the Playlist object was successful.
            long ageMillisecs = currentTimeMillisecs - playlistStorage.timestamp;
            // A timestamp in the future (negative age) is treated as stale too. With the default
            // limit of 86400000 ms (24 hours), a file saved 25 hours earlier is rejected.
            if (maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0
                    || ageMillisecs > maxPlaylistAgeMillisecs)) {
                // the playlist is well-formed but older than what we want to use.
                // return no playlist.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first, or a
            // missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the playlist status from the SharedPreferences, return UNKNOWN if none is stored
     * @param ctxt context used to access the SharedPreferences
     * @return the current status stored in the SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        // This name must match the one used in setStatus. The status lives in SharedPreferences so
        // the static readers can query it without a service instance.
        final String plmPrefs = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctxt.getSharedPreferences(plmPrefs, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // current PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        // EXPANDING counts as both loading and saving, since an expand may be followed by a save
        // of its result.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // onDestroy can be called at any time - even while expanding. therefore:
        // Cancel any currently running storage operation unless a save is in progress.
        // Interrupting a save may leave an incomplete playlist in persistent
        // storage, which is something we want to avoid.
        // Explicitly cancel any currently running expand operations, too.

        if (status != PlaylistStatus.SAVING && playlistStorage != null
                && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // The default age limit is 86400000 ms, i.e. 24 hours; a value of 0 or less accepts
            // any age.
            final long maxPlaylistAgeMillisecs = intent.getLongExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename is reported as ERROR_LOADING without touching storage.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                // Cancellation wins over any result, so a playlist loaded just before a CANCEL is
                // dropped and currentPlaylist keeps its old value.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status left by loadPlaylist, so receivers can tell a stale
                    // file from a missing or unreadable one.
                    notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is set before broadcasting so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.EXPAND".equals(action)) {
            // the playlist must currently be in the loaded state
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPl = Audio162564_PlaylistManager.currentPlaylist;
            if (currentPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured now so error broadcasts can name the playlist being expanded.
            final String plId = currentPl.id;
            // All four resource ids are expected; a missing one defaults to 0, which is not a
            // valid resource id.
            final int filesResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so SAVE_AFTER_EXPANDING is still honoured and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                // the operation has been explicitly cancelled - cancelled has been set to true by
                // the onStartCommand() action handler
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            } else if (currentPl != null) {
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                    if (cancelled) {
                        // A cancel may have arrived before this expander was assigned
                        playlistExpander.cancel();
                    }
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesResourceId);
                        // Metadata is copied so the expanded playlist keeps the title,
                        // description, author and category of the current one.
                        playlistExpander.title = currentPl.title;
                        playlistExpander.description = currentPl.description;
                        playlistExpander.author = currentPl.author;
                        playlistExpander.category = currentPl.category;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion is reported as
            // cancelled even if it produced a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is replaced before broadcasting so receivers of
                    // PLAYLIST_EXPANDED see the expanded one.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs on this same worker thread after the expanded broadcast.
                    // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // This saves whatever currentPlaylist holds at this moment; a null playlist is
            // reported as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling actions is done by the cancel action handler in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent processes intents one
        // at a time and would see it only after the current work finished.
        if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // explicitly cancel any currently running actions
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service, so onDestroy also runs its own cancellation.
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING with an error broadcast, and storage is not
        // touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // save the modified playlist to persistent storage
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            // SAVED is set and broadcast only after save returns without an exception.
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the status code in the status field and in the SharedPreferences.
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that broadcastError, usually called right after, reports this
        // status.
        status = newStatus;
        final String plmPrefs = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(plmPrefs, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus sees the new value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String newPlaylistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed from this status, e.g. CANCELLED_LOADING or
        // ERROR_SAVING.
        errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when known, so receivers must handle either
        // being absent.
        if (filename != null) {
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (newPlaylistId != null) {
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }
        sendBroadcast(errorIntent);
    }
}
