/*
 * Runs an IntentService that loads, expands and saves a Playlist on a worker thread. It reports
 * each phase through a status that is kept in a field, persisted in private SharedPreferences and
 * sent in broadcasts. onHandleIntent dispatches by action: LOAD runs loadPlaylist and stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * four string-array resources, and can chain into savePlaylist. SAVE writes currentPlaylist to a
 * file. CANCEL is acted on in onStartCommand so it can reach a loader or expander that is already
 * running, and other components poll the persisted status through readStatus and the is...
 * helpers.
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
 * Each phase updates the status field before sending a broadcast, because broadcastError puts that
 * field into its intent.
 */
public class Audio133008_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy, which run on the main thread, read and cancel
     * this while onHandleIntent uses it on the worker thread. loadPlaylist and savePlaylist each
     * replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader; // The playlist loader.
    private volatile Playlist.PlaylistExpander expander; // The playlist expander.
    /**
     * Set only by a CANCEL action in onStartCommand. onHandleIntent checks it between steps,
     * together with the loader's and expander's own cancelled state.
     */
    private volatile boolean cancelled; // Was an abort/cancel requested?
    /**
     * Mirrors the last value written by setStatus, so the service can read it without going to
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Static, so a playlist loaded or expanded by one service instance is still there for later
     * EXPAND or SAVE requests and for getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audio133008_PlaylistManager() {
        super("Audio133008_PlaylistManager");
    }
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. If the loader
     * reports cancelled, the status is left as the caller set it
     * (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load is called so that a CANCEL arriving mid-load can set
        // this loader's state to CANCELLED.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before loading, so the playlist's age is measured from
                // when the request began, not from when the read ended.
                final long start = System.currentTimeMillis(),
                        timeStamp;

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    timeStamp = loader.timestamp;

                    // If maxAge is not positive, accept the playlist regardless of its age.
                    // If timestamp is out of reasonable range or is
                    // older than maxAge, fail with stale playlist status.
                    if ((maxAge > 0) && ((start - timeStamp < 0)
                            || (start - timeStamp > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only built from the loader once it is known to be fresh,
                        // so a stale load returns null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace(); //DEBUG
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones in setStatus, or readers
        // would always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other components install a playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING. On success it
     * broadcasts PLAYLIST_SAVED with the file name, and the return keeps the error path from
     * running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader wrapping the playlist. onDestroy does not cancel it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
	
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace(); //DEBUG
                }
            }
        }
        // Reached on invalid arguments or an IOException from save. The file name, possibly null,
        // goes into the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persisted copy together. commit() writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first. The file name and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the persisted status once and compares it, so the answer reflects the last
     * setStatus call from any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. Passing 0 or a negative value turns off the age check
                // in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); //24 hours default

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
		
                    // Cancellation is checked first, so a load cancelled after the playlist was
                    // read still reports CANCELLED_LOADING, and the playlist is not stored.
                    if (cancelled || (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before sending, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist call. If there is none, it reports ERROR_EXPANDING with no
                // id.
                Playlist sourcePlaylist = currentPlaylist,
                    newPlaylist = null;
		
                if (sourcePlaylist != null) {
                    final String id = sourcePlaylist.id;

                    // Callers must supply all four array resource ids, since each is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            types = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // With the save flag set, a null file name still passes this test.
                    // savePlaylist then rejects it with ERROR_SAVING after the expand has
                    // succeeded.
                    final boolean saveAfter = !"".equals(fileName)
                        && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checking before reading resources avoids building anything when the request
                    // was already cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
			
                        if (res != null) {
                            // Assigned to the field so that onStartCommand and onDestroy can
                            // cancel it during expand.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(types);
                                // Author, image and description are copied from the source, while
                                // the id and title went into the constructor.
                                Playlist.PlaylistExpander e = expander;
		
                                e.author = sourcePlaylist.author;
                                e.image = sourcePlaylist.image;
                                e.description = sourcePlaylist.description;
		
                                // The four arrays go into expand, and build produces the new
                                // playlist that replaces currentPlaylist.
                                newPlaylist = e.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
		
                    // An expander cancelled during expand takes priority over any playlist it
                    // produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
	
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, just as after a LOAD, so receivers see
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
	
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                        // the expansion first and then PLAYLIST_SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING if none
                // has been set.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.CANCEL".equals(action)) {
                    /* Handled via onStartCommand(). */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
		
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
		
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The super call still queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
