/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by action intents, and keeps the result in a process-wide static playlist. Each job step
 * records a status both in a field and in private SharedPreferences, so other components can query
 * progress through the static status helpers without reaching this instance. Outcomes go out as
 * broadcasts carrying the filename, playlist id or status as extras. CANCEL is caught in
 * onStartCommand on the main thread and sets flags and loader or expander state that the worker
 * checks after its current step. EXPAND needs a playlist already set by LOAD or setPlaylist, and
 * can chain straight into a save.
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

public class Audio162607_PlaylistManager extends IntentService
{

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND jobs on this same
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so the playlist outlives each service instance and can be read by other classes
     * through getPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError reads it for its STATUS extra, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status;

    /**
     * Returns null on failure. NOT_FOUND, STALE and ERROR_LOADING (also for a failed open) set the
     * status; a cancelled open returns null without changing it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field so a CANCEL arriving on the main thread can mark this loader
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        try
        {
            long now;
            if(loader == null)
                return null;
            // Time is taken before loading, so the time spent loading does not count toward the
            // playlist's age.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without a status change; onHandleIntent then sees the
            // cancel and reports CANCELLED_LOADING.
            if(loader.isCancelled() || loader.hasFailed())
                return null;
            // With maxAge <= 0 the age check is skipped. Example: saved at 1,000 ms, now 5,000 ms and maxAge
            // = 3,000 gives an age of 4,000 > 3,000, so STALE. A save time in the future gives a
            // negative age and is also STALE.
            long age = now - loader.timestamp;
            if(maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch(FileNotFoundException e)
        {
            // Must be caught before IOException because FileNotFoundException is its subclass; a
            // missing file is reported as NOT_FOUND, not as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    public Audio162607_PlaylistManager()
    {
        super("Audio162607_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * commit() writes synchronously, so once this returns, getStoredStatus on any thread sees the
     * new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename fails before any loader is made; broadcastError then leaves out
        // the FILENAME extra when it is null.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader wrapping this playlist, so onDestroy and CANCEL act on
        // the save rather than on an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        try
        {
            if(loader == null)
                return;
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step any instance recorded,
     * which stays in place until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager", Context.MODE_PRIVATE);
        // With no STATUS key stored the result is UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            storedStatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers which failure or cancel happened, for example NOT_FOUND
        // or CANCELLED_EXPANDING.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static void setPlaylist(Playlist playlist)
    {
        // Called just before the LOADED and EXPANDED broadcasts, so receivers already see the new
        // playlist through getPlaylist.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; a caller passing zero or a
                // negative value turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                Playlist playlist;
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    // Load first, then check whether the request was cancelled meanwhile
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any of these three sources wins over the load result, so even
                    // a successfully loaded playlist is dropped and not made current.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist == null)
                    {
                        // The STATUS extra carries the reason loadPlaylist recorded: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(playlist);
                        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a LOAD or setPlaylist must come
                // first; otherwise the job ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the error broadcasts below can name the source playlist
                // even when nothing was expanded.
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing, so callers must supply
                // all four array ids for getStringArray to find them.
                int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename still passes here, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // Checks for a cancel before any expansion work starts; the source playlist id
                // goes in the error broadcast.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else
                {
                    Resources resources = getResources();
                    if(resources == null)
                    {
                        expanded = null;
                    } else
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        Playlist.PlaylistExpander playlistexpander;
                        String files[];
                        String titles[];
                        String descriptions[];
                        String trackTypes[];
                        if(expander == null)
                        {
                            expanded = null;
                        } else
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistexpander = expander;
                            // Copies the source playlist's metadata onto the expander so the built
                            // playlist keeps its description, category, author and version.
                            playlistexpander.description = playlist.description;
                            playlistexpander.category = playlist.category;
                            playlistexpander.author = playlist.author;
                            playlistexpander.version = playlist.version;
                            // The four arrays are handed to the expander together; build() then
                            // produces the new playlist, which keeps the source id and title.
                            expanded = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion takes precedence, so a playlist built just as the
                // cancel arrived is discarded.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expanded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, and
                        // the broadcast carries its id.
                        setPlaylist(expanded);
                        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // Chained save moves the status on to SAVING and then SAVED or ERROR_SAVING,
                    // with its own broadcast following PLAYLIST_EXPANDED.
                    if(saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
            } else
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this job runs; with none set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else
            {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is left to finish while the service is destroyed.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs jobs one at a
            // time; queued behind a running job, it could not stop it.
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
