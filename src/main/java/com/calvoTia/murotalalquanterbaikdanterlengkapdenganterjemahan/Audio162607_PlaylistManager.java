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
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one intent at a
 * time. Each status change is also stored in SharedPreferences so other components can poll it
 * through the static checks.
 */
public class Audio162607_PlaylistManager extends IntentService
{

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives each service instance. EXPAND and SAVE work on whatever the last LOAD
     * or EXPAND stored here.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;

    /**
     * Returns null on failure. NOT_FOUND, STALE and ERROR_LOADING (also for a failed open) set the
     * status; a cancelled open returns null without changing it.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        // Kept in a field so a CANCEL handled on the main thread can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        try
        {
            long l1;
            if(loader == null)
                return null;
            l1 = System.currentTimeMillis();
            loader.load(this, s);
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
                return null;
            // With l <= 0 the age check is skipped. Example: saved at 1,000 ms, now 5,000 ms and l
            // = 3,000 gives an age of 4,000 > 3,000, so STALE. A save time in the future gives a
            // negative age and is also STALE.
            long l2 = l1 - loader.timestamp;
            if(l > 0L && (l2 < 0L || l2 > l))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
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
     * commit() writes to disk before returning, so the stored status survives even if the process
     * ends right after.
     */
    private void setStatus(PlaylistStatus status1)
    {
        status = status1;
        SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status1.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing playlist or a null or empty name fails before any write. The error broadcast then
     * omits a null filename.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try
        {
            if(loader == null)
                return;
            loader.save(this, s);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", s);
            sendBroadcast(intent);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        }
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStoredStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStoredStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStoredStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the last status written by setStatus, readable from any context, or UNKNOWN if none
     * was stored. The stored string must be a PlaylistStatus name, because valueOf rejects
     * anything else.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", s1);
        sendBroadcast(intent);
    }

    static void setPlaylist(Playlist playlist)
    {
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
            String s = intent.getAction();
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age is 0x5265c00 ms = 86,400,000 ms, one
                // day. Pass 0 or less to accept any age.
                long l = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                Playlist playlist;
                if(s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else
                {
                    // Load first, then check whether the request was cancelled meanwhile
                    playlist = loadPlaylist(s1, l);
                    // Cancellation wins over the load result, even when a playlist was read.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else
                    if(playlist == null)
                    {
                        // The STATUS extra carries the reason left by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent intent3 = new Intent();
                        intent3.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        intent3.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent3);
                    } else
                    if(playlist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so receivers that call getPlaylist see the
                        // new playlist.
                        setPlaylist(playlist);
                        intent2.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent2);
                    }
                }
            } else
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier LOAD or EXPAND. Without one, nothing
                // is read from the intent.
                Playlist playlist1 = currentPlaylist;
                if(playlist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The original id is captured so every error broadcast below names the playlist
                // being expanded.
                String s2 = playlist1.id;
                // Each id must name a string array resource. A missing extra defaults to 0, which
                // names no resource.
                int i = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i1 = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s3 = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so a save is then attempted and ends in
                // ERROR_SAVING.
                boolean flag = !"".equals(s3) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist2;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    playlist2 = null;
                    return;
                } else
                {
                    Resources resources = getResources();
                    if(resources == null)
                    {
                        playlist2 = null;
                    } else
                    {
                        expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        Playlist.PlaylistExpander playlistexpander;
                        String as[];
                        String as1[];
                        String as2[];
                        String as3[];
                        if(expander == null)
                        {
                            playlist2 = null;
                        } else
                        {
                            as = resources.getStringArray(i);
                            as1 = resources.getStringArray(j);
                            as2 = resources.getStringArray(k);
                            as3 = resources.getStringArray(i1);
                            playlistexpander = expander;
                            playlistexpander.description = playlist1.description;
                            playlistexpander.category = playlist1.category;
                            playlistexpander.author = playlist1.author;
                            playlistexpander.version = playlist1.version;
                            playlist2 = playlistexpander.expand(as, as1, as2, as3).build();
                        }
                    }
                }
                // A cancel during expansion wins over a built playlist.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s2);
                } else
                if(playlist2 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s2);
                } else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(playlist2 != null)
                    {
                        Intent intent4 = new Intent();
                        intent4.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, as for LOAD. Any requested save runs only
                        // after the EXPANDED broadcast.
                        setPlaylist(playlist2);
                        intent4.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        sendBroadcast(intent4);
                    }
                    if(flag)
                        savePlaylist(playlist2, s3);
                }
            } else
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist3 = currentPlaylist;
                String s4 = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist3, s4);
            } else
            {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left running. Otherwise a loader still reading or
        // writing is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one by one and would see it only after the current job ends. The intent still goes
            // to super, and onHandleIntent ignores it.
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162607.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }
}
