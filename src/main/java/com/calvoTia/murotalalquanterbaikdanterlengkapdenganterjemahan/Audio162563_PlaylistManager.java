package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It keeps
 * its status in shared preferences so the static helpers can query it from other components, and
 * it reports every outcome by broadcast.
 */
public class Audio162563_PlaylistManager extends IntentService {
	// Volatile fields - State variables
	private volatile PlaylistStatus status;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    // Static fields
    private static Playlist currentPlaylist;
    
    /**
     * Returns the current playlist regardless of the actual status of this Audio162563_PlaylistManager
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the status of this Audio162563_PlaylistManager as stored in the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
    }

    /**
     * Returns true if this Audio162563_PlaylistManager is expanding the current playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if this Audio162563_PlaylistManager is either loading or expanding the current playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this Audio162563_PlaylistManager is saving or expanding the current playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current playlist without regard to the status of this Audio162563_PlaylistManager
     * @param playlist the Playlist to set as currentPlaylist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public Audio162563_PlaylistManager() {
    	super("Audio162563_PlaylistManager");
		// Starting at UNKNOWN means broadcastError never calls name() on a null status.
		status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist from a file in the device's storage space and returns it if it has been saved within the specified elapsed
     * time, otherwise sets the status to stale.
     * 
     * @param fileName the name of the file from which the playlist is to be retrieved
     * @param maxTimeSinceSave the max amount of time that can have elapsed since the last save for the file to be treated as
     * valid; zero or less means no limit
     * @return a Playlist object if it was able to successfully load a Playlist or null otherwise
     */
    private Playlist loadPlaylist(String fileName, long maxTimeSinceSave) {
    	Playlist result = null;
    	
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// This holds the current time for now; the subtraction below turns it into the
				// file's age. Example: now 1,000,000 and creation 400,000 give 600,000 ms, which
				// is within the 86,400,000 ms default.
				long timeSinceLastSave = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// If the loader was cancelled, no status is set here and null is returned. A failed
				// load sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					timeSinceLastSave -= playlistStore.timestamp;
					// A negative age, where the creation time is after now, counts as stale unless
					// the limit is disabled.
					if (maxTimeSinceSave <= 0 || (timeSinceLastSave >= 0 && timeSinceLastSave <= maxTimeSinceSave)) {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!playlistStore.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException eNoSuchFile) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must stay before the IOException one because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException eAll) {
				eAll.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
	    return result;
    }
    
    /**
     * Saves the specified playlist to storage giving it the specified filename 
     * 
     * @param playlist the Playlist object that holds the data to be saved
     * @param fileName the name to be given to the file created
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// When fileName is null, the error broadcast carries no FILENAME extra.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
    	// While the status is SAVING, onDestroy leaves the loader alone so a write in progress can
    	// finish.
    	setStatus(PlaylistStatus.SAVING);
    	
    	playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null)
        	try {
        		playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist has been successfully saved
				Intent intent = new Intent();
				intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only when
				// save throws.
				return;
			}
        	catch (IOException eAll) {
        		eAll.printStackTrace();
        	}
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * The broadcast carries the current status, so callers set the error status first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * Sets the current status of the PlaylistManager and saves it to shared preferences
     *  
     * @param status the new status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is updated before the preference, and commit() writes synchronously. Readers
    	// of readStatus therefore see the new value as soon as this returns.
    	this.status = status;
	
		SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    	    if (editor != null) {
    	        editor.putString("STATUS", status.name());
    	        editor.commit();
    	    }
		}
    	
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// The expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String intentAction = null;
		String fileName, originalPlaylistName;
		long maxTimeSinceSave;
		int trackTypesResId, trackFilesResId, trackTitlesResId, trackDescriptionsResId;
		boolean saveAfterExpansion;
		
		if (intent != null) {
			intentAction = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age is 86,400,000 ms (24 h). A value of zero
				// or less accepts any age.
				maxTimeSinceSave = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxTimeSinceSave);
					// Cancellation is checked after loading, so a playlist read before the cancel
					// arrived is discarded. playlistExpander may still hold the expander from an
					// earlier EXPAND.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
					}
					else if (playlist != null) {
		                // Notify listeners that the playlist has been successfully loaded
		        		Intent result = new Intent();
		    			result.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			result.addCategory(Intent.CATEGORY_DEFAULT);
		    			// currentPlaylist is set before the broadcast so that receivers calling
		    			// getCurrentPlaylist get the new playlist.
		    			currentPlaylist = playlist;
		    			result.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		    			sendBroadcast(result);
					}
					else {
						// STATUS tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// whatever status was last set.
						Intent result = new Intent();
						result.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		    			sendBroadcast(result);
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				saveAfterExpansion = false;
				// The static playlist is read once, so a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded.
				Playlist newPlaylist = null, originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
				}
				else {
					originalPlaylistName = originalPlaylist.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					trackFilesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					trackTitlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					trackDescriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null fileName passes this check. Saving then fails in savePlaylist with
					// ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpansion = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalPlaylist.id);
					}
					else if (originalPlaylist != null)  {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								String trackFiles[] = res.getStringArray(trackFilesResId);
								String trackTitles[] = res.getStringArray(trackTitlesResId);
								String trackDescriptions[] = res.getStringArray(trackDescriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								newPlaylist = playlistExpander.expand(trackFiles,
										trackTitles,
										trackDescriptions,
										trackTypes).build();
							}
						}
					}
				
					// Cancellation takes precedence even when build() returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already broadcast above.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistName);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		                // Notify listeners that the playlist has been successfully expanded
		        		if (newPlaylist != null) {
		        			Intent result = new Intent();
		        			result.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			result.addCategory(Intent.CATEGORY_DEFAULT);
		        			// As with loading, currentPlaylist is set before the broadcast goes
		        			// out.
		        			currentPlaylist = newPlaylist;
		        			result.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		        			sendBroadcast(result);
		        		}
		        		// If saveAfterExpansion is true (only when fileName is not empty) then save the new playlist.
		        		if (saveAfterExpansion)
		        			savePlaylist(newPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, originalPlaylistName);
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.SAVE".equals(intentAction)) {
				// SAVE stores whatever currentPlaylist is at this moment. A null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would see it only after
		// the queued work has finished.
		if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent still goes to super, so it is also queued and later reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
