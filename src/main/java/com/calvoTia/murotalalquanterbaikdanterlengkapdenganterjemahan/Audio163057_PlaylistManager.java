/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, savePlaylist or an inline expansion built from string-array resources. Every step
 * records a PlaylistStatus through setStatus, both in a field and in private shared preferences,
 * so other components can poll it through the static getStatus helpers. The static currentPlaylist
 * is the shared state: a successful load or expand replaces it, and a save writes it out. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running tasks before
 * the queued intent reaches the worker.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163057_PlaylistManager extends IntentService {

    /**
     * setStatus stores the latest status under the key "STATUS" in this preference file, so it can
     * be read without a reference to the running service.
     */
    private static final String SHARED_PREFS_NAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163057.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    // playlist currently in memory
    private static Playlist currentPlaylist;

    // task to load or save a playlist file
    private volatile Playlist.PlaylistLoader fileTask;

    // task to expand a program into a playlist
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
     * is never cleared, so once it is set, every later load or expand in this service instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set. Broadcasts read it for EXTRA_STATUS, and onDestroy
     * checks it so a save in progress is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audio163057_PlaylistManager() {
        super("Audio163057_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value persisted by setStatus and returns UNKNOWN when nothing has been stored yet.
     * A stored string that is not a constant name would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the preference fresh on every call, so the answer reflects the
     * latest setStatus rather than a cached value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE writes out and ACTION_EXPAND uses as its
     * source.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop a running file task unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
                // Cancellation reaches a loader by setting its state directly. After load returns,
                // loadPlaylist sees isCancelled() and returns null without setting a status.
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. Without this
     * step, an ACTION_CANCEL queued behind a long load would be handled only after that load had
     * finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels again any task that is still
                // running or pending.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed on for queueing; onHandleIntent then
        // ignores the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    // runs on the IntentService worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_LOAD.equals(action)) {
                // the file is loaded even if it holds the playlist that is already in memory
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The limit defaults to one day when the caller gives none. A value of zero or
                // below turns the age check in loadPlaylist off.
                long maxExpiryTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxExpiryTime);

                    // Cancellation is checked even when a playlist came back, so a cancel that
                    // arrived mid-load discards the result instead of replacing currentPlaylist.
                    // expandTask is not cleared between intents, so its state from an earlier
                    // expansion also takes part in this check.
                    if (cancelled
                            || (fileTask != null && fileTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on success; a stale, missing or
                                // failed load leaves the previous one in place.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(result);
                            }

                        } else {
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING (also when the loader reported failure without
                            // throwing), or FRESH if getPlaylist returned null.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers tell stale, missing and failed loads apart by this status
                            // name.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current. If currentPlaylist is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the program into playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that was already loaded or set. Without one, it fails
                // at once with ERROR_EXPANDING and no id.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    boolean saveAfterExpanding;

                    final String playlistId = source.id;
                    Playlist result = null;
                    int filesResid, titlesResid, descrsResid, tracksResid;
                    // Each id must name a string-array resource. An absent extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracksResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An absent filename extra is null, which passes the empty-string test. With
                    // the flag set, savePlaylist(result, null) then runs and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        final Resources r = getResources();
                        if (r != null) {
                            expandTask = new Playlist.PlaylistExpander(source.id, source.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expandTask.cancel();
                            }
                            if (expandTask != null) {
                                final String[] urls = r.getStringArray(filesResid);
                                final String[] titles = r.getStringArray(titlesResid);
                                final String[] subTitles = r.getStringArray(descrsResid);
                                final String[] trackTypes = r.getStringArray(tracksResid);

                                // Fields not given to the constructor are copied from the source,
                                // so the expanded playlist keeps the program's author, description
                                // and image.
                                expandTask.author = source.author;
                                expandTask.description = source.description;
                                expandTask.image = source.image;
                                // build() produces the new Playlist. result stays null if
                                // getResources() returned null, which leads to ERROR_EXPANDING
                                // below.
                                result = expandTask.expand(urls, titles, subTitles, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }

                    // This check catches a cancel that arrived during expand(); the built result
                    // is then dropped.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                Intent playlistUpdate = new Intent();
                                playlistUpdate.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistUpdate.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the optional save, so the
                                // file written is the same playlist that receivers were just told
                                // about.
                                currentPlaylist = result;
                                playlistUpdate.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                sendBroadcast(playlistUpdate);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist overwrites the status with SAVED or ERROR_SAVING
                                // and sends its own broadcast, so a caller asking for a save
                                // receives two broadcasts.
                                savePlaylist(result, saveFileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Loads filename with a new PlaylistLoader kept in fileTask, so cancel and onDestroy can reach
     * it. It returns a playlist only if the file is recent enough; otherwise it returns null and
     * leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                // The clock is read before loading, so the time spent loading does not add to the
                // file's age.
                long currentMillisecs = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long fileAge = currentMillisecs - fileTask.timestamp;

                    // a negative age counts as stale
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. On success it broadcasts SAVED
     * and returns early; a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saver in fileTask lets onDestroy see it. Because the status is SAVING,
            // onDestroy leaves it running.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastSaved);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the status field, so each caller sets the failure status before
     * calling this. The filename and id extras are added only when they are non-null, so receivers
     * must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistUpdate = new Intent();
        playlistUpdate.setAction(BROADCAST_ERROR);
        playlistUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        playlistUpdate.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistUpdate.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistUpdate.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistUpdate);
    }

    /**
     * The field is updated first for this instance. commit() then writes the preference
     * synchronously on the worker thread, so getStatus elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }
}
