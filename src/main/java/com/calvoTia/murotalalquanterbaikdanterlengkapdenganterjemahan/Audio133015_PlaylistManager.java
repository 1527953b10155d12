/*
 * Runs playlist work on the IntentService worker thread: it loads a cached playlist from a file,
 * expands the current playlist with track data from string-array resources, and saves a playlist
 * to a file. The last loaded or expanded playlist is kept in a static field that the whole process
 * shares. Each step writes its status to a volatile field and to private SharedPreferences, so
 * other components can query it through the static helpers without binding to the service. Results
 * go out as broadcasts (loaded, not loaded, expanded, saved or error) with the filename or
 * playlist id as extras. CANCEL is handled in onStartCommand on the main thread, which sets a flag
 * and stops the active loader and expander. EXPAND and SAVE act on the playlist left by an earlier
 * LOAD, EXPAND or setCurrentPlaylist call.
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

public class Audio133015_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. It is replaced only after a load or expansion that
     * was not cancelled, or through setCurrentPlaylist, and EXPAND and SAVE read it as their
     * input.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status set by this instance. onDestroy and the broadcast extras read it,
     * while other components read the copy that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand. The LOAD and EXPAND branches check it before and
     * after their work.
     */
    private volatile boolean cancelled;

    
    public Audio133015_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio133015_PlaylistManager");
    }

    
    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the cache loads without cancel or failure and is fresh enough. A maxAge
     * of 0 or less accepts any age. A negative age (timestamp in the future) counts as stale.
     * Example: with maxAge 86400000, a cache saved 25 hours ago has age 90000000, so the status is
     * STALE and the result is null. If the loader is cancelled, the status is left as it was; if
     * it fails without throwing, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Each call gets a fresh loader, and it is stored in the field so that onStartCommand and
        // onDestroy can mark this particular load cancelled.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // now is taken before load runs, so the time spent loading does not count toward
                // the cache age computed from loader.timestamp.
                long now = System.currentTimeMillis();
                loader.load(Audio133015_PlaylistManager.this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastUpdateAge = now - loader.timestamp;
                    
                    if (maxAgeInMillisecs > 0L && (lastUpdateAge < 0L || lastUpdateAge > maxAgeInMillisecs)) {
                        // playlist cache exists but is either no longer valid or too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // cached playlist is either still valid (or whoever called this method doesn't care)
                        playlist = loader.getPlaylist(Audio133015_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing cache file gives NOT_FOUND rather than ERROR_LOADING. This catch must
                // come before the IOException catch because FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it. It returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is an enum name written by setStatus, and valueOf turns it
                // back into the constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
            }
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and sends
     * an error broadcast without saving anything. On success the status goes SAVING then SAVED,
     * and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written. While the status is SAVING, onDestroy
            // leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(Audio133015_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                                
                    Intent saveBroadcastIntent = new Intent();

                    saveBroadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
    
                    // This is sent only after save returns without throwing, so a receiver can
                    // reload the file right away.
                    sendBroadcast(saveBroadcastIntent);                    
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and the preferences together. commit writes synchronously, so the new
     * status is stored before any broadcast that follows, and a getStatus call made in response
     * reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        
        errorBroadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            errorBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(errorBroadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);        
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus mgrStatus = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion
        // isExpanding, isLoading and isSaving all return true.
        return (mgrStatus == PlaylistStatus.LOADING || mgrStatus == PlaylistStatus.EXPANDING);        
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus mgrStatus = getStatus(context);
        return (mgrStatus == PlaylistStatus.SAVING || mgrStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we are being asked to die:
        // if saving, don't cancel; otherwise signal any loaders to die
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
            
        // regardless of status, signal any expanders to die
        if (expander != null) {
            // A running expander is cancelled even while saving, unlike the loader.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // if we've been asked to load the playlist, sniff out the 
            // filename and call the loadPlaylist() method
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so observers see it even when the
                // filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. A value of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAgeInMillisecs = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null or empty filename skips the loader and gives ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    
                    // Any of three cancel signals replaces the status loadPlaylist set with
                    // CANCELLED_LOADING. The expander field may still hold the expander from an
                    // earlier EXPAND request, so that expander's cancel state counts here too.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent updateBroadcastIntent = new Intent();
                                
                                updateBroadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                updateBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The static playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
                                updateBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                                
                                sendBroadcast(updateBroadcastIntent);
                            }
                        }
                        else {
                            Intent updateBroadcastIntent = new Intent();
                            
                            updateBroadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            updateBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // With no playlist and no cancel, this extra carries the reason
                            // loadPlaylist recorded. For example, a cache saved 25 hours ago with
                            // the default maximum age sends STALE, a missing file sends NOT_FOUND,
                            // and a failed read sends ERROR_LOADING.
                            updateBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                            updateBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            
                            sendBroadcast(updateBroadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // expand the current playlist using the track data
                // supplied through string array resources
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    // Each resource id falls back to 0 when its extra is absent.
                    int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra to be true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING, so
                    // for example a null filename with the extra set to true ends in an
                    // ERROR_SAVING broadcast after the expansion.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    
                    // A cancel that arrived before any work ends the request at once, and the
                    // error broadcast identifies the base playlist by its id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            // The expander starts from the base id and title, and the remaining
                            // properties are copied below.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }

                            if (expander != null) {
                                // The four arrays are read from the given resources and passed to
                                // expand together.
                                String files[] = resources.getStringArray(filesId);
                                String titles[] = resources.getStringArray(titlesId);
                                String descriptions[] = resources.getStringArray(descriptionsId);
                                String trackTypes[] = resources.getStringArray(trackTypesId);
                                
                                // copy the remaining properties of the base playlist
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.version = basePlaylist.version;
                                
                                expandedPlaylist = expander.
                                                        expand(files, titles, descriptions, trackTypes).
                                                        build();
                            }
                        }
                    }
                    
                    // Cancellation is checked first, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            Intent updateBroadcastIntent = new Intent();
                            
                            updateBroadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            updateBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static playlist is replaced before the broadcast, so receivers
                            // read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            updateBroadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            
                            sendBroadcast(updateBroadcastIntent);
                        }
                        
                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and a separate saved or error
                        // broadcast follows.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // This branch is reached when no expander was built or build returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                }
                else {
                    // With no base playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever the static playlist holds at this moment. If it is null,
                // savePlaylist turns the status into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // decode and handle the "cancel" request
        if (intent != null && 
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread, so the flag can be seen while onHandleIntent is still
            // working on an earlier intent.
            cancelled = true;
            
            // signal loaders and expanders to quit
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        
        // super still queues the intent, so a CANCEL intent also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
