/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome as a broadcast and records the latest status in shared preferences, so other
 * components can query it through the static helpers. A LOAD reads a saved playlist and keeps it
 * only if it is recent enough, an EXPAND builds a new playlist from the current one plus
 * string-array resources, and a SAVE writes the current playlist to a file. The static
 * currentPlaylist carries results between requests, so an EXPAND or SAVE relies on an earlier
 * LOAD, EXPAND or setCurrentPlaylist call having filled it. A CANCEL is acted on as soon as it
 * arrives by flagging the service and the active loader or expander, and the worker checks those
 * flags after its steps.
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

/**
 * As an IntentService, queued intents reach onHandleIntent one by one on a worker thread, while
 * onStartCommand runs on the main thread; the fields both of them touch are volatile so each
 * thread sees the other's writes.
 */
public class Audio162622_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander so that a CANCEL or onDestroy can reach it while it is
     * running.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written; broadcasts read this field rather than the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load was not cancelled, did not fail and is fresh enough.
     * Otherwise it returns null, with the status set to NOT_FOUND, ERROR_LOADING or STALE; a
     * cancelled load leaves the status alone so the caller can record CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
            return playlist;
        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled())
                return null;
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // a non-positive max age accepts a saved playlist of any age
            long age = currentTimeMillis - this.loader.timestamp;
            // With maxAgeMillis 1000, a timestamp 500 ms old is accepted as FRESH, one 2000 ms old
            // is STALE, and a timestamp in the future gives a negative age and is also STALE.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that reads the stored status
                // sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public Audio162622_PlaylistManager() {
        super("Audio162622_PlaylistManager");
    }

    /**
     * Static, so any activity or service can read the status without a running instance; it gives
     * UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sPrefs = wrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager", Context.MODE_PRIVATE);
        if ((sPrefs != null) && (sPrefs.contains("STATUS")))
            storedStatus = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both the field and the shared preference; commit writes synchronously, so a
     * readStoredStatus call made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error reason, so each caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, matching that an EXPAND may end with a save.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is flagged as cancelled only when the status is not SAVING, so a running save
        // is not marked cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING)
            if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD: the playlist is loaded from the FILENAME extra and the outcome is broadcast as
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // When the caller omits the max age, 86400000 ms is used; passing zero or a
                // negative value turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist loadedPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL that arrives during
                    // the load wins even if a playlist was returned.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can fetch the playlist through
                        // getCurrentPlaylist when they handle it.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains the miss, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, as set inside loadPlaylist.
                        notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Read once into a local, so a setCurrentPlaylist call during the expand does not
                // change which playlist is expanded.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // The four resource ids name string arrays that hold the files, titles,
                    // descriptions and track types passed to the expander; each defaults to 0 when
                    // the extra is absent.
                    int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this test, so the flag is read; savePlaylist
                    // then rejects the null filename and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came before expanding began stops here, with the source
                    // playlist's id in the error broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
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
                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                this.expander.author = sourcePlaylist.author;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.image = sourcePlaylist.image;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, so a CANCEL that arrives mid-expand discards any
                    // result and reports CANCELLED_EXPANDING.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist before the broadcast lets receivers and a
                        // later SAVE use the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so receivers get a
                        // PLAYLIST_SAVED or ERROR broadcast afterwards.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.action.CANCEL".equals(action))
                // cancelling is handled in onStartCommand
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is handled here on the main thread because the worker may be busy with an
        // earlier intent and would only reach the CANCEL after that work ends.
        if ((intent != null) && ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162622.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Stopping the service leads to onDestroy, which cancels the loader or expander again
            // if it is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
