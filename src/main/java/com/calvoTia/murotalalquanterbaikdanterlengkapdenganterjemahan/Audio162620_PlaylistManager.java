/*
 * Runs playlist work as a queued background service. Callers start it with ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a time on the
 * IntentService worker thread; ACTION_CANCEL is acted on at once in onStartCommand on the main
 * thread, before it is queued. Loading reads a file through Playlist.PlaylistLoader and rejects it
 * when older than a maximum age. Expanding builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistExpander, and can save it afterwards. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * readStatus and isX helpers read from other components; results go out as broadcasts.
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
 * Responsible for creating (expanding) and saving playlists to files.
 */
public class Audio162620_PlaylistManager extends IntentService
{
    /**
     * Private shared-preferences file that holds the persisted PlaylistStatus, so other components
     * can read it through readStatus without binding to the service.
     */
    private static final String PREFS_FILE_NAME
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager";
    /**
     * Key under which writeStatus stores the status as the enum constant's name.
     */
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * Broadcast actions sent back to the app; each carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID,
     * and the NOT_LOADED and ERROR ones also carry EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions this service accepts; CANCEL does its work in onStartCommand, the other three
     * in onHandleIntent.
     */
    public static final String ACTION_LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.CANCEL";

    /**
     * Intent extras shared by requests and broadcasts; the four RES_ID extras name string-array
     * resources used only by ACTION_EXPAND.
     */
    public static final String EXTRA_FILENAME
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS
            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives each service instance; null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later request to this same instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio162620_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audio162620_PlaylistManager");
    }

    /**
     * Returns null unless the file loaded, was not cancelled and is fresh enough; the reason is
     * left in the status (STALE, NOT_FOUND, ERROR_LOADING) for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader)
        {
            try
            {
                // Taken before the load starts, so the file's age is measured against the moment
                // the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled, no status is written here, so the status stays as the
                // caller set it. A failed load writes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: maxAgeMilliSecs 86400000 and a timestamp two days before now gives
                    // age 172800000, which exceeds the limit and marks the playlist STALE with
                    // null returned.
                    long age = now - loader.timestamp;
                    // A maxAgeMilliSecs of zero or less turns off the age check; a negative age, a
                    // timestamp after now, is also treated as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(PREFS_PLAYLIST_STATUS))
        {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success writes SAVED and broadcasts the filename; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null != playlist && null != filename && !"".equals(filename))
        {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist, so a later cancel or
            // onDestroy targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the shared error path below, which only the failure cases
                // reach.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor)
            {
                editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; the current status tells the receiver
     * which step failed.
     */
    private void broadcastError(final String failedFilename, final String failedPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != failedFilename)
        {
            intent.putExtra(EXTRA_FILENAME, failedFilename);
        }
        if (null != failedPlaylistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, since an expansion can be followed
     * by a save.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a running load is marked cancelled and a
        // running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Written before the filename is checked, so even a rejected request leaves
                // LOADING only briefly before ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is one day in milliseconds when the caller sends no MAX_AGE
                // extra.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);/*one day*/
                if (null != filename && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel, whether through the service flag or the loader itself, sends the
                    // request down the CANCELLED_LOADING path even if a playlist was read.
                    if (!cancelled
                            && (null == loader || !loader.isCancelled())
                            && (null == expander || !expander.isCancelled()))
                    {
                        if (null != playlist)
                        {
                            if (null != playlist)
                            {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;    // Atomic assignment.
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intentBroadcast);
                            }
                        }
                        else
                        {
                            // The status extra tells receivers why nothing loaded, such as STALE
                            // or NOT_FOUND.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist from another thread cannot swap the
                // source midway through the expansion.
                Playlist src = currentPlaylist;    // Thread safe.
                String srcId = null;
                if (null != src)
                {
                    srcId = src.id;
                    // All four resource ids must name string arrays; each defaults to zero when
                    // its extra is missing.
                    final int filesResID
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled)
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        playlist = null;
                    }
                    else
                    {
                        if (null != src)
                        {
                            Resources res = getResources();
                            if (null != res)
                            {
                                // The expanded playlist takes the source's id and title, and the
                                // next lines copy its author, category and description.
                                expander = new Playlist.PlaylistExpander(src.id, src.title);
                                if (cancelled) {
                                    // A cancel may have arrived before this expander was assigned
                                    expander.cancel();
                                }
                                if (null != expander)
                                {
                                    final String[] files
                                            = res.getStringArray(filesResID);
                                    final String[] titles
                                            = res.getStringArray(titlesResID);
                                    final String[] descriptions
                                            = res.getStringArray(descriptionsResID);
                                    final String[] trackTypes
                                            = res.getStringArray(trackTypesResID);
                                    expander.author = src.author;
                                    expander.category = src.category;
                                    expander.description = src.description;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Outcomes are checked in order: service cancel, expander cancel, success,
                    // then failure, for example when getResources returned null and no playlist
                    // was built.
                    if (cancelled)
                    {
                        // Already reported when the cancel was seen above.
                    }
                    else if (null != expander && expander.isCancelled())
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                    }
                    else if (null != playlist)
                    {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, which carries only the playlist id,
                            // so receivers fetch the playlist itself through getCurrentPlaylist.
                            currentPlaylist = playlist;   // Atomic assignment.
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentBroadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                }
                else
                {
                    // With no current playlist srcId is still null, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this request is reached in the queue,
                // not when it was sent.
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Handled here rather than in onHandleIntent because the worker thread may still
                // be busy with an earlier request that this must interrupt.
                cancelled = true;
                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels a load or expansion that
                // is still running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
