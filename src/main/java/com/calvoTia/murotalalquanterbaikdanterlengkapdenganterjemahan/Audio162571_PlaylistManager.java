/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent branches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist. A successful load or expand
 * replaces the static currentPlaylist, which later SAVE and EXPAND intents read, so one of those
 * must succeed first. Each status change goes to the volatile field and to private
 * SharedPreferences, which the static is* methods read, while CANCEL is handled in onStartCommand
 * by setting flags the worker checks.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162571_PlaylistManager extends IntentService {

    /**
     * Action strings matched in onHandleIntent; CANCEL is acted on in onStartCommand as soon as it
     * is delivered, rather than when the queue reaches it.
     */
    public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.CANCEL";
    
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS naming the failed
     * or cancelled state, plus the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    /**
     * Long age limit for LOAD; when absent it defaults to 86400000 ms (24 h), and 0 or less turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of four string arrays that EXPAND reads; an absent extra becomes 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Honoured only when the filename is not empty; a null filename still passes the check, and
     * the save then fails with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_FILE_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so a playlist produced by one intent is still there for later intents and for other
     * components through the getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last setStatus value; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio162571_PlaylistManager() {
        super("Audio162571_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, and in isSaving as saving, because an expand can be
     * followed by a save within the same intent.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist src) {
        currentPlaylist = src;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel a running loader/expander.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms means a LOAD without this extra rejects files older
                // than a day as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist tmp = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still dropped if a cancel arrived in the meantime.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // loading or expanding was cancelled, broadcast a cancellation notice.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (tmp != null) {
                        // Send a notice that the playlist was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success; a failed or stale load leaves
                        // the previous playlist in place.
                        currentPlaylist = tmp;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // Loading failed. Send a notice that the playlist is out of date
                        // or missing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips the loader entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tmp = null;
                // Snapshot of the shared playlist, so a setCurrentPlaylist call during the expand
                // cannot swap the source halfway through.
                final Playlist src = currentPlaylist;
                String savedPlaylistId = null;
                String filename = null;
                final boolean saveAfterExpanding;

                if (src != null) {
                    savedPlaylistId = src.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" with SAVE_AFTER_EXPANDING true gives false, so
                    // nothing is saved; a null filename gives true.
                    saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        tmp = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before any work starts, so
                            // onStartCommand and onDestroy can reach it and cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                playlistExpander.cancel();
                            }
                            if (playlistExpander != null) {
                                // All four arrays are read by resource id, so each id must name an
                                // existing string array; getStringArray throws
                                // Resources.NotFoundException otherwise, including for the default
                                // 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata is copied to the expander before expand(), so the built
                                // playlist keeps the source's author, description and version.
                                expander.author = src.author;
                                expander.description = src.description;
                                expander.version = src.version;
                                tmp = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // As in LOAD, cancellation takes priority over a built playlist, and the id
                    // saved from the source is reported because tmp may be null.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // expanding was cancelled, broadcast a cancellation notice.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (tmp != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send a notice that the playlist was expanded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = tmp;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, tmp.id);
                        sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an ERROR carrying ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(tmp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
                // playlist or no filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handle explicit start command.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread. The super call still queues
        // the CANCEL intent, and onHandleIntent then ignores it.
        if (intent == null) {
            // noop.
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader state is written directly; onDestroy uses the same assignment.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set before the preferences, and commit writes synchronously, so once this
     * returns, readStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error notice carrying the current status.
     * 
     * @param filename the playlist file, or null
     * @param playlistId the playlist id, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller runs setStatus before this to pick the
        // value reported.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Write the playlist to the specified filename.
     * 
     * @param src the playlist to save
     * @param filename the filename to write it to.
     */
    private void savePlaylist(Playlist src, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with no
        // loader created.
        if (src != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left by an earlier LOAD, so later cancels and onDestroy act on
            // this save.
            playlistLoader = new Playlist.PlaylistLoader(src);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send a notice that the playlist was saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    // Any IOException from save, including a missing file or directory, is
                    // reported as ERROR_SAVING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Load the playlist from the specified filename.
     * 
     * @param filename the filename to load the playlist from.
     * @param maxAge the maximum age in milliseconds; 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist tmp = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that has not failed leaves the status at LOADING and returns
                // null; onHandleIntent's cancel check then sets CANCELLED_LOADING.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // If the playlist is too old, don't load it.
                    final long ageMs = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms old, ageMs exceeds the
                    // limit, so the status is STALE and null is returned; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAge > 0 && (ageMs < 0 || ageMs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        tmp = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tmp;
    }

}
