/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome by broadcast. A playlist that loads or
 * expands successfully is stored in the static currentPlaylist, which the UI reads and which
 * EXPAND and SAVE then work on, so those two need a prior LOAD or setCurrentPlaylist. Each status
 * change goes to an instance field and also to shared preferences, so the static helpers can read
 * the last status without the service instance. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it sets a flag and cancels the active loader or expander, and the worker
 * checks these after its step.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio133012_PlaylistManager extends IntentService {
    // the current playlist
    private static Playlist currentPlaylist = null;

    // a flag that can be used to cancel loading or expanding (see Playlist.PlaylistLoader and Playlist.PlaylistExpander)
    private volatile boolean cancelRequested;

    // the status of the playlist manager (example: loading, expanding, error when loading, saved successfully, etc)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // these may be used to cancel loading or expanding
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Both fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, which is why they are volatile; each holds the most recent loader or
     * expander, not only one still running.
     */
    private volatile Playlist.PlaylistExpander builder;

    /** Creates the service, naming its worker thread after the class. */
    public Audio133012_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Audio133012_PlaylistManager.class.getSimpleName());
    }

    /** Gets the current playlist (a lightweight method suitable for calling from an activity/UI thread). */
    static Playlist getCurrentPlaylist() {
        // The value is shared by every instance and caller. In this class it changes only after a
        // successful load or expand, or through setCurrentPlaylist.
        return currentPlaylist;
    }

    /** Gets the last status (a lightweight method suitable for calling from an activity/UI thread). */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // The instance status field can't be reached from a static method, so this reads the copy
        // that setStatus persists and falls back to UNKNOWN when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; setStatus only ever writes status.name(), so stored values match.
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }


    /** Determines whether an expand is in process. */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /** Determines whether a load or expand is in process. */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Determines whether a save or expand is in process. */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status =  getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Sets the current playlist (or passes null to discard the current playlist object). */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // override IntentService methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a loader that is still loading or saving is marked
        // cancelled. An expander that is pending or running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // allow canceling of loading and/or expanding
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect here while a load or expand is still blocking the worker; waiting for
            // onHandleIntent would only run it after that work ends.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                // The flag is never reset, so it stays set for the rest of this service instance
                // and each later EXPAND it handles reports CANCELLED_EXPANDING.
                cancelRequested = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // set status (loading)
                setStatus(PlaylistStatus.LOADING);

                // get filename
                final String filename = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

                // get maximum file age in milliseconds (defaults to one day)
                final long maxFileAgeMillis = intent.getLongExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage; an empty name is still sent as the FILENAME extra, while a null one is
                // left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist
                    playlist = loadPlaylist(filename, maxFileAgeMillis);
                    // The cancel check comes before the result check, so a load that was cancelled
                    // reports CANCELLED_LOADING even if a playlist came back, and currentPlaylist
                    // is left unchanged.
                    if (cancelRequested || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcast that the playlist has been loaded
                            if (playlist != null) {
                                Intent extraIntent = new Intent();
                                extraIntent.setAction(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                extraIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(extraIntent);
                            }
                        } else {
                            // notify the activity that the load operation failed
                            Intent extraIntent = new Intent();
                            extraIntent.setAction(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING; it is ERROR_LOADING if the loader failed
                            // without throwing.
                            extraIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                                    status.name());
                            extraIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(extraIntent);
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.EXPAND"
                    .equals(action)){
                // set status (expanding)
                setStatus(PlaylistStatus.EXPANDING);

                // expand the playlist
                playlist = currentPlaylist;
                // The filename starts out empty so that saveAfterExpanding is false when no
                // current playlist exists.
                String filename = "";
                boolean saveAfterExpanding = false;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // Each resource ID defaults to 0 when its extra is missing, so all four extras
                    // must name string-array resources before the arrays are read below.
                    final int filesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptsResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // When the filename is empty, no save happens. When the extra is missing, the
                    // filename is null, "".equals(null) is false and the flag follows
                    // SAVE_AFTER_EXPANDING, so savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Resources resources;
                    // A cancel that came in before this point skips building entirely and is
                    // reported here; the later checks at the status comparisons avoid sending a
                    // second broadcast.
                    if (cancelRequested) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null || (resources = getResources()) == null) {
                        playlist = null;
                    } else {
                        // The expander starts from the id and title only; description, category,
                        // author and source are copied onto it before expand so the rebuilt
                        // playlist keeps them.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (cancelRequested) {
                            // A cancel may have arrived before this expander was assigned
                            builder.cancel();
                        }
                        if (builder == null) {
                            playlist = null;
                        } else {
                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] audioTitles = resources.getStringArray(titlesResId);
                            final String[] audioDescriptions = resources.getStringArray(descriptsResId);
                            final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);

                            builder.description = playlist.description;
                            builder.category = playlist.category;
                            builder.author = playlist.author;
                            builder.source = playlist.source;
                            // expand receives the four arrays from the resource IDs and build
                            // returns a new Playlist, which replaces currentPlaylist only when the
                            // steps below find no cancel.
                            playlist = builder.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                    // This catches a cancel that reached the expander while it was running. The
                    // status comparison keeps a cancel already reported at the flag check from
                    // being broadcast twice.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // mark the task as "completed"
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast that the playlist has been expanded
                        if (playlist != null) {
                            Intent extraIntent = new Intent();
                            extraIntent.setAction(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            extraIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(extraIntent);
                        }

                        // save the file if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.SAVE"
                    .equals(action)){
                // SAVING is set before any checks, so a SAVE with no current playlist or no
                // filename still moves through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.CANCEL"
                    .equals(action)){
                // note: we check for cancel actions in onStartCommand()
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // helper methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError and the PLAYLIST_NOT_LOADED broadcast
        // read status.name() right after setStatus. commit writes the preferences synchronously,
        // so a UI call to getStatus made after a broadcast sees the matching value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present, while FILENAME and PLAYLIST_ID are added only when they
     * are non-null, so callers pass null for whatever does not apply.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.ERROR");
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            extraIntent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            extraIntent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(extraIntent);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // The loader is stored in the field before load starts so that onStartCommand or onDestroy
        // can mark it cancelled while the worker is blocked in load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A read that is cancelled or fails without throwing returns null; a failure sets
                // ERROR_LOADING and a cancel leaves the status for the caller.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long fileAge = now - storage.timestamp;
                    // A maximum age of zero or less turns off the age check. With the one-day
                    // default of 86,400,000 ms, a file saved 90,000,000 ms earlier gives STALE and
                    // a null playlist; a timestamp later than now gives a negative age, which also
                    // counts as STALE.
                    if (maxAgeMillisec <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisec)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors, so the
                // PLAYLIST_NOT_LOADED broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }  catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not end in a successful save falls through to ERROR_SAVING at the
        // end: a null playlist, a null or empty filename, or an IOException from save.
        if (playlist != null) {
            // write to file
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The saving loader replaces the field so that a cancel in onStartCommand can
                // reach it; onDestroy leaves it alone while the status is SAVING.
                storage = new Playlist.PlaylistLoader(playlist);
                if (storage == null) {
                    return;
                }
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // notify the activity that saving completed
                    Intent extraIntent = new Intent();
                    extraIntent.setAction(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    extraIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(extraIntent);
                    // The return skips the ERROR_SAVING report that follows.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
