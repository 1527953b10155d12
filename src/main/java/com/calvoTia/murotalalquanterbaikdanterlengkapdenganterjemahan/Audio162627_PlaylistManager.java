/*
 * Runs playlist loading, expansion and saving on a background worker and reports each outcome
 * through broadcasts. Callers send intents with LOAD, EXPAND, SAVE or CANCEL actions, and
 * onHandleIntent processes them one at a time. CANCEL is caught earlier, in onStartCommand on the
 * main thread, so it can flag a loader or expander that is already running. A successful load or
 * expand goes into a static playlist that callers read with getCurrentPlaylist. EXPAND and SAVE
 * both act on that playlist, so a LOAD or setCurrentPlaylist must come first. Each setStatus call
 * also writes the status to a private preferences file, which getStatus and the is… helpers read.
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
 * As an IntentService, intents queue up and onHandleIntent handles them on a single worker thread,
 * so a LOAD, an EXPAND and a SAVE never overlap within one instance.
 */
public class Audio162627_PlaylistManager extends IntentService {
    /**
     * Action strings of the broadcasts this service sends; receivers must register for these exact
     * values.
     */
    private static final String BROADCAST_PRESTRING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PRESTRING + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PRESTRING + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PRESTRING + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PRESTRING + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PRESTRING + "PLAYLIST_SAVED";

    /**
     * Extra keys for both request intents and outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID are the ones put on broadcasts.
     */
    private static final String EXTRAS_PRESTRING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRAS_PRESTRING + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PRESTRING + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PRESTRING + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PRESTRING + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PRESTRING + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PRESTRING + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PRESTRING + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRAS_PRESTRING + "STATUS";
    /**
     * Used by LOAD; if it is absent, one day applies, and a value of zero or less turns off the
     * staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PRESTRING + "MAX_AGE_MILLISECS";

    // Default maximum age of a loaded playlist.
    private static final long MILLISECS_PER_DAY = 86400000L;

    // Preferences file and keys:
    private static final String PREF_FILE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager";
    /**
     * Holds the name() of a PlaylistStatus, so getStatus can rebuild it with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Flag indicating if cancel has been requested.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. The loader field is reused for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio162627_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because the status is persisted, it keeps
	 * its last written value after the service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    // Actions
    private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.CANCEL";

    /**
     * Creates an IntentService.
     */
    public Audio162627_PlaylistManager() { super("Audio162627_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // onDestroy also runs after the queue drains normally, so only work still in progress is
        // cancelled; while status is SAVING, the loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind it. The CANCEL intent is still handed to super
        // and queued, and onHandleIntent then does nothing with it. cancelRequested is never
        // cleared, so it stays set for the rest of this instance.
        if (intent != null && Audio162627_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; see loadPlaylist for how age is compared.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // An expander left over from an earlier EXPAND in this instance also counts.
                    // CANCELLED_LOADING replaces whatever status loadPlaylist set, even if a
                    // playlist was read.
                    if (cancelRequested || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Notify anyone who is listening that the Playlist has been loaded.
                            if (playlist != null) {
                                Intent pli = new Intent();
                                pli.setAction(BROADCAST_PLAYLIST_LOADED);
                                pli.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success and before the
                                // broadcast, so receivers that call getCurrentPlaylist see the new
                                // one; a failed load keeps the previous playlist.
                                currentPlaylist = playlist;
                                pli.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(pli);
                            }
                        }
                        else {
                            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent pni = new Intent();
                            pni.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            pni.addCategory(Intent.CATEGORY_DEFAULT);
                            pni.putExtra(EXTRA_STATUS, status.name());
                            pni.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(pni);
                        }
                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy of the static field keeps a concurrent setCurrentPlaylist
                // from changing the playlist partway through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply every one;
                    // getStringArray fails on an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it,
                    // reporting ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfter = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander carries over the current playlist's id, title and,
                            // below, its metadata, so the expanded playlist keeps its identity.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (cancelRequested) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.version = playlist.version;
                                newPlaylist = expander.expand(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built despite a
                    // late cancel is discarded and never replaces currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify anyone who is listening that the Playlist has been expanded.
                            if (newPlaylist != null) {
                                Intent pei = new Intent();
                                pei.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                pei.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the shared playlist is set before the broadcast
                                // goes out.
                                currentPlaylist = newPlaylist;
                                pei.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(pei);
                            }
                            // Save the playlist, if requested to do so.
                            if (saveAfter) {
                                // Status then moves on from EXPANDED to SAVING, and then to SAVED
                                // or ERROR_SAVING, with its own broadcast.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only if the read succeeds, is not cancelled, and the file is fresh. Sets
     * status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load runs, so the load's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Example: with maxAgeMillis 86400000 and a timestamp two days before now, age is
                // 172800000, which exceeds the limit, so the result is STALE and null is returned.
                // A timestamp later than now gives a negative age, which is also stale. If the
                // load was cancelled without failing, status stays LOADING and onHandleIntent
                // reports the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning this to the shared field lets onDestroy and a CANCEL see that a save is
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent psi = new Intent();
                psi.setAction(BROADCAST_PLAYLIST_SAVED);
                psi.addCategory(Intent.CATEGORY_DEFAULT);
                psi.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(psi);
                // Returning here skips the error path that follows the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so other components calling getStatus see the new value as
     * soon as this returns. The field copy is what broadcastError and the NOT_LOADED broadcast
     * read.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

 /**
  * The STATUS extra comes from the current field, so callers set the status before calling this.
  */
 private void broadcastError(String filename, String playlistId) {
     Intent ei = new Intent();
     ei.setAction(BROADCAST_ERROR);
     ei.addCategory(Intent.CATEGORY_DEFAULT);
     ei.putExtra(EXTRA_STATUS, status.name());
     if (filename != null) {
         ei.putExtra(EXTRA_FILENAME, filename);
     }
     if (playlistId != null) {
         ei.putExtra(EXTRA_PLAYLIST_ID, playlistId);
     }
     sendBroadcast(ei);
 }

	/**
	 * These helpers read only the persisted status, so any context can query progress without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
}
