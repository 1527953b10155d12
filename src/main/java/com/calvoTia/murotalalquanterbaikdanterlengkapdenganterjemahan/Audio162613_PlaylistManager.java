/*
 * Runs playlist work off the main thread as a queued intent service: LOAD reads a playlist file
 * and checks its age, EXPAND builds a playlist from four string-array resources using the current
 * playlist as a template, and SAVE writes the current playlist to a file. Each step records its
 * progress through setStatus, which keeps it in a field and commits it to shared preferences, so
 * readStatus, isLoading, isExpanding and isSaving can query it from any context. Results go out as
 * broadcasts. Successful loads and expansions also replace the static current playlist that later
 * EXPAND and SAVE requests read. CANCEL is caught in onStartCommand as it arrives and sets the
 * volatile flags that the worker thread checks between steps.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162613_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default maximum age for LOAD: 24 × 60 × 60 × 1000 = 86400000 ms, one day.
     */
    private static final long One_Day = 86400000L;

    /**
     * Loader and expander of the request now on the worker thread; volatile because onStartCommand
     * and onDestroy, on the main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the CANCEL branch of onStartCommand writes this flag; LOAD and EXPAND read it between
     * their steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; written only by broadcastLoad,
     * broadcastExpand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Copy of the last status passed to setStatus; broadcastError and broadcastLoadError put its
     * name into their broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio162613_PlaylistManager() {
        super("Audio162613_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the service's worker thread one intent at a time, so a LOAD, EXPAND or SAVE
        // never overlaps another; only CANCEL acts out of turn, through onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day; a value of 0 or less turns the age check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, One_Day);

                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast carries the filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel during loadPlaylist may show in the flag, the loader or an expander
                // left over from an earlier EXPAND; any one of them turns the outcome into
                // CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())
                        ) {
                    if (playlist != null) {
                        broadcastLoad(playlist, filename);
                    }
                    else {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
                        // status rides in the broadcast. A failed init sets ERROR_LOADING.
                        broadcastLoadError(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist;
                // its id, title, version and description carry over to the result.
                Playlist template = getCurrentPlaylist();
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String id = template.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, which passes this test; with the flag set,
                // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;

                // A cancel that came before this request started stops it here, before any
                // resource is read, and the error carries the template id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(template.id, template.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.version = template.version;
                            expander.title = template.title;
                            expander.description = template.description;

                            // The expander gets the arrays in the order files, titles,
                            // descriptions, track types; onStartCommand may cancel it from the
                            // main thread while this runs, which the check below catches.
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel wins over a finished result, so a playlist built just as CANCEL arrived
                // is neither broadcast nor made current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpand(result);

                    // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the current playlist is at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Ignore here, handle it in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel reaches a load or expansion already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader is cancelled by writing its state field directly, the expander
                // through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // A cancel intent also goes on to super.onStartCommand, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is the one savePlaylist made and is not marked
        // cancelled; otherwise a running or pending loader is.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending())
                ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        // Every status change passes through here; commit writes synchronously, so a readStatus
        // right after sees the new value, and the field feeds the broadcasts, which is why callers
        // set the status before broadcasting.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other outcome
     * returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel the status stays LOADING, on failure it is ERROR_LOADING, and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000 > 86400000, so STALE and null. A timestamp in the future gives
                    // age < 0 and is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // getPlaylist is called only for a fresh file, so a stale playlist is
                        // never built.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before its parent IOException, so a missing file gets NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The loader field is replaced by one wrapping the playlist to write it; SAVED is set
        // before the saved broadcast and ERROR_SAVING before the error one, so each broadcast
        // carries the matching status.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSave(playlist, filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else {
            // A null playlist and a null or empty filename all end here.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoad(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is replaced before the broadcast goes out, so a receiver calling
        // getCurrentPlaylist gets the one just loaded; a null playlist sends nothing.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastLoadError(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells why the load failed, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpand(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the playlist id travels in the broadcast; the playlist itself is reachable through
        // getCurrentPlaylist, set just before.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastSave(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Serves every failure kind; the status extra tells them apart, and the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }
}
