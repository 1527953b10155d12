/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reports each outcome by broadcast, and records a status in SharedPreferences that other
 * components read back through the static helpers. A LOAD reads a file through
 * Playlist.PlaylistLoader and, if the file is fresh enough, stores it as the static current
 * playlist. An EXPAND builds a new playlist from that current playlist and four string-array
 * resources, and can chain a save. A SAVE writes the current playlist to a file. A CANCEL acts in
 * onStartCommand on the main thread by flagging the active loader and expander, and the worker
 * checks those flags after each stage.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162616_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status, so readStatus can report progress to
     * components that hold no reference to this service.
     */
    private static final String PREFS_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager";
    private static final String STATUS = "STATUS";

    public static final String ACTION_CANCEL   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.LOAD";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME                   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID                = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work. savePlaylist replaces playlistLoader,
     * so a later cancel targets the save.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so once set it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean        cancelled;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist         currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
     * broadcast read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio162616_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super("Audio162616_PlaylistManager");
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file was read in full and is fresh enough. If the loader reports
     * cancelled without throwing, the status is left unchanged.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age over the limit, so the status is STALE and null is
                    // returned.
                    final long ageMillis = now - playlistLoader.timestamp;

                    // A limit of zero or less turns the age check off. A negative age, meaning the
                    // saved timestamp is later than now, is treated as stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus (final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist (final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist (final Playlist playlist, final String filename)
    {
        // A null or empty filename is reported as ERROR_SAVING without touching playlistLoader, so
        // any earlier loader stays the target of a cancel.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the new value is already readable
     * through readStatus before any broadcast that follows.
     */
    private void setStatus (final PlaylistStatus newStatus)
    {
        status = newStatus;

        final SharedPreferences prefs =
            getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError (final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the status field, so each caller sets the error status first and
        // only then calls this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These static checks read the persisted status rather than a live instance, so they work from
     * any component holding a Context.
     */
    static boolean isExpanding (final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.LOADING ||
               statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.SAVING ||
               statusValue == PlaylistStatus.EXPANDING;
    }

    public void onCreate ()
    {
        super.onCreate();
    }

    public void onDestroy ()
    {
        // A save in progress is left to finish. The loader is cancelled only while it is loading
        // or saving, and the expander only while it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    protected void onHandleIntent (final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed first, so isLoadingOrExpanding is true for the whole
                // request. If the loader stops as cancelled, the status stays LOADING until
                // CANCELLED_LOADING replaces it below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is 24 h, which is 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation signals counts, so a CANCEL that reaches
                    // onStartCommand at any point during the load is reported as CANCELLED_LOADING
                    // instead of as a result.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works from a single
                // playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                boolean autoSave = false;
                Playlist updatedPlaylist = null;

                if (basePlaylist != null)
                {
                    playlistId = basePlaylist.id;
                    // Each id must name a string array resource. The default of 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. Example: SAVE_AFTER_EXPANDING true with no
                    // FILENAME extra gives autoSave true, and savePlaylist then reports
                    // ERROR_SAVING.
                    autoSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked again here because a CANCEL can arrive between
                    // reading the extras and creating the expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else
                    {
                        final Resources resources;
                        if (basePlaylist != null && (resources = getResources()) != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                playlistExpander.cancel();
                            }
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.image = basePlaylist.image;
                                // The expander receives the base playlist's id, title,
                                // description, author, category and image plus the resource
                                // arrays, and the result of build() becomes the new playlist.
                                updatedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation takes priority over the expansion's result, even if build()
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (updatedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (updatedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers see the expanded playlist.
                                // The broadcast carries only its id.
                                currentPlaylist = updatedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // The save runs after EXPANDED has been broadcast, so its own SAVING,
                            // SAVED or ERROR_SAVING status and broadcast follow.
                            if (autoSave)
                            {
                                savePlaylist(updatedPlaylist, filename);
                            }
                        }
                    }
                }
                else
                {
                    // EXPAND needs a current playlist from an earlier LOAD or from
                    // setCurrentPlaylist. Without one, the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist. If it is null or the filename is missing,
                // savePlaylist replaces SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                ; /* cancellation is handled in onStartCommand */
            }
        }
    }

    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent. This lets
        // a cancel reach work that the worker thread is running right now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf() with no start id asks the system to stop the service, which leads to
            // onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
