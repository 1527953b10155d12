/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist through a PlaylistLoader and keeps it only if its timestamp is within the allowed age.
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * details. SAVE writes the current playlist to a file. Every outcome goes out as a broadcast. The
 * static currentPlaylist links the jobs: LOAD and EXPAND replace it on success, while EXPAND and
 * SAVE read it. Each status change is kept both in a field and in a SharedPreferences file, so
 * other components can poll it. A cancel is caught in onStartCommand on the main thread, so it can
 * reach a job that is already running.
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
 * Background service which loads a saved playlist, expands the current playlist
 * from resource arrays, or saves the current playlist, broadcasting the outcome.
 */
public class Audio162587_PlaylistManager extends IntentService
{
    /**
     * Each load and each save builds a new instance here, so a cancel or onDestroy only reaches
     * the most recent one. Both of those run on the main thread and read this field, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStorage; // used for both loading and saving operations
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last value passed to setStatus. Broadcasts copy it into EXTRA_STATUS, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared here. Once set, any later load or expand on the
     * same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Name of the private SharedPreferences file whose "STATUS" key mirrors the status field for
     * readStatus.
     */
    private static final String PLAYLIST_STATUS_FILE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager";
    
    public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.CANCEL";
    
    public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.LOAD";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    
    /**
     * A long extra. A value of zero or less turns the age check in loadPlaylist off entirely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.SAVE";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    
    public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.EXPAND";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.ERROR";
    
    /**
     * This extra and the next three are int ids of string arrays. An absent extra reads as 0 and
     * is passed to getStringArray unchanged.
     */
    public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static, so it outlives a service instance and is shared with callers through the accessors
     * below. An expand or save finds nothing to work on until a load or setCurrentPlaylist has
     * filled it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public Audio162587_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio162587_PlaylistManager");
    }

    /**
     * Dispatches on the action. A null intent and any unknown action do nothing, and ACTION_CANCEL
     * also lands here after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	// Written before the load starts, so isLoadingOrExpanding reports true while the
            	// loader runs.
            	setStatus(PlaylistStatus.LOADING);
            	
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // A missing or empty name never reaches the loader. For null, the error broadcast
                // carries no filename extra, because broadcastError skips null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets the status itself and returns a playlist only in the fresh
                    // case.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins even when a playlist came back, so a cancelled load never
                    // replaces currentPlaylist. The expander tested here is whatever an earlier
                    // expand on this instance left behind.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                    		(playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist see the new one. The status stays FRESH,
                            // as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status: STALE, NOT_FOUND,
                        // ERROR_LOADING (also when open reported failure without throwing), or
                        // FRESH when getPlaylist gave null.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion starts from the current playlist. Without one, the error broadcast
                // at the end of this branch carries neither a filename nor a playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistSaveFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string switches saving off. A missing filename (null) with the
                    // flag set still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistSaveFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // When cancelled here, the cancel is reported once and nothing else runs.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        final Resources resources = getResources();
                        // With no Resources the result stays null, which takes the ERROR_EXPANDING
                        // path below.
                        expandedPlaylist = resources != null ? expandPlaylist(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId) : null;
                    }
                    
                    // The expander's own cancel flag is checked after building, so a playlist
                    // built during a cancel is dropped and currentPlaylist keeps its old value.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order matters: set EXPANDED, replace currentPlaylist, broadcast the id,
                        // then optionally save. The save moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, playlistSaveFile);
                        }
                    }
                    else
                    {
                        // Reached when the expander produced null or there were no Resources.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued behind any
     * running job. That timing is what lets a cancel reach the work in progress. The loader is
     * cancelled by setting its state directly, and the expander through cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStorage != null)
                {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues every intent, including the cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is still loading or saving is marked cancelled, except while the status is
        // SAVING. In that case a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null)
        {
            if (playlistStorage.isLoading() || playlistStorage.isSaving())
            {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (playlistExpander != null)
        {
	        // Only a pending or running expander is cancelled. A finished one is left as it is.
	        if (playlistExpander.isPending() || playlistExpander.isRunning())
	        {
	            playlistExpander.cancel();
	        }
        }
        
        super.onDestroy();
    }
    
    /**
     * These helpers read the persisted status, so any component can call them even when no service
     * is running. The value can be left over from an earlier run.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
		// UNKNOWN is returned when the key was never written. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences statusFile = context.getSharedPreferences(PLAYLIST_STATUS_FILE,
	            ContextWrapper.MODE_PRIVATE);
	    
	    if (statusFile != null && statusFile.contains("STATUS"))
	    {
	    	status = PlaylistStatus.valueOf(statusFile.getString("STATUS",
	    			PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
    }
    
    private void setStatus(final PlaylistStatus status)
    {
	    // The field is updated before the file, so broadcasts sent next read the same value.
	    // commit() writes synchronously, so a readStatus that follows already sees it.
	    this.status = status;
	    
	    final SharedPreferences statusFile = getSharedPreferences(PLAYLIST_STATUS_FILE,
	            ContextWrapper.MODE_PRIVATE);
	    if (statusFile != null)
	    {
	        final SharedPreferences.Editor statusFileEditor = statusFile.edit();
	        if (statusFileEditor != null)
	        {
	            statusFileEditor.putString("STATUS", status.name());
	            statusFileEditor.commit();
	        }
	    }
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        
        if (playlistStorage != null)
        {
            try
            {
                // The clock is read before loading, so the time the load takes does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                
                playlistStorage.load(this, filename);
                // open can mark the loader cancelled or failed without throwing; then null is
                // returned, with ERROR_LOADING when it failed.
                if (!playlistStorage.isCancelled() &&
                        !playlistStorage.hasFailed())
                {
                    // Example: with a maximum age of 86400000, a timestamp taken 90000000 ms ago
                    // gives age 90000000 > 86400000, which is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE.
                    final long lastModified = playlistStorage.timestamp;
                    final long age = now - lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The status is FRESH even when getPlaylist returns null.
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * saved stays false on bad arguments or an IOException. Both cases end in ERROR_SAVING and a
     * BROADCAST_ERROR carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Wraps the given playlist in a new loader and stores it in the field, so cancels and
            // onDestroy reach this save instead of an earlier load.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            
            if (playlistStorage != null)
            {
                try
                {
                    playlistStorage.save(this, filename);
                    // SAVED and its broadcast only follow a save call that returned without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (final IOException e)
                {
        	        e.printStackTrace();
                }
            }
        }
        
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Builds a new expander keyed by the source playlist's id and title. It feeds the four
     * resource arrays to expand, then build, and returns null when Resources or the playlist are
     * missing.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId,
            final int titlesResId, final int descriptionsResId, final int trackTypesResId)
    {
        Playlist expandedPlaylist = null;
        final Resources resources = getResources();
        
        playlistExpander = playlist != null ? new Playlist.PlaylistExpander(playlist.id, playlist.title)
                : null;
        if (cancelled && playlistExpander != null) {
            // A cancel may have arrived before this expander was assigned
            playlistExpander.cancel();
        }
        
        if (resources != null && playlistExpander != null)
        {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            
            // carry the playlist's own details over to the expanded playlist
            playlistExpander.description = playlist.description;
            playlistExpander.source = playlist.source;
            playlistExpander.author = playlist.author;
            playlistExpander.info = playlist.info;
            
            expandedPlaylist = playlistExpander
                    .expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes)
                    .build();
        }
        
        return expandedPlaylist;
    }
    
    /**
     * Reads the status from the field, so every caller sets the status first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
