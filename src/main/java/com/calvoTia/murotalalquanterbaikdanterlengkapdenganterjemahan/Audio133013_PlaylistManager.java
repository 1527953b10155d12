/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and accepts it only if it is no older than a maximum age, EXPAND builds a fuller
 * playlist from four string-array resources, and SAVE writes the current playlist to a file. Each
 * success replaces the static current playlist or reports the saved file name by broadcast, while
 * failures and cancellations go out as an ERROR or NOT_LOADED broadcast carrying the status name.
 * Every status change is first committed to private SharedPreferences, which the static getStatus
 * helpers read from any component. A CANCEL is acted on in onStartCommand on the main thread, so
 * it can reach the loader or expander that the worker is running.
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
 * Loads, expands and saves playlists in the background and broadcasts the results.
 * The current status is kept in SharedPreferences.
 */
public class Audio133013_PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class resets it, so later LOAD and EXPAND intents
	 * handled by this same instance also end as cancelled.
	 */
	private volatile boolean         cancelled = false;
	/**
	 * Holds the loader of the latest load or save, so a CANCEL or onDestroy can mark it cancelled
	 * while the worker runs it.
	 */
	private volatile Playlist.PlaylistLoader   loader    = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Last value given to setStatus; broadcastError and the NOT_LOADED broadcast report its name,
	 * so it must be set before either is sent.
	 */
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by all instances and by callers of the static accessors; LOAD and EXPAND replace it
	 * on success and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Creates an IntentService.
	 */
	public Audio133013_PlaylistManager() {
		super("Audio133013_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left alone; only a
		// pending or running load is marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader  != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander  != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		
		if (intent != null) {
    		String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would see the CANCEL only after
			// the running load or expand had finished.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();	
				}
				stopSelf();
			}
		}
		
		// The intent is still queued, a CANCEL included, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
    		String action = intent.getAction();
			
    		if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.LOAD".equals(action)) {
    			
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
    			// Defaults to one day.
    			final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					86400000L);
    			
    			// A missing or empty file name skips loading and is reported as ERROR_LOADING.
    			if (fileName != null && !"".equals(fileName)) {
        			// loadPlaylist sets the status itself and returns null for stale, missing or
        			// unreadable files, so the NOT_LOADED branch reports that status without
        			// setting it again.
        			final Playlist playlist = loadPlaylist(fileName, maxAge);
        			
        			// The loaded playlist is used only when no CANCEL was received and neither the
        			// loader nor the expander field reports cancellation; otherwise
        			// CANCELLED_LOADING is broadcast.
        			if (!cancelled && (loader  == null || !loader.isCancelled())
        					       && (expander == null || !expander.isCancelled())) {
        				
            			if (playlist != null) {
            				// The current playlist is replaced before the broadcast, so receivers
            				// can read it at once through getCurrentPlaylist.
            				setCurrentPlaylist(playlist);
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                			sendBroadcast(broadcastIntent);
            			}
            			else {
            	    		// status was set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
            	    		// and tells receivers why nothing was loaded.
            	    		Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                			sendBroadcast(broadcastIntent);
            			}
            		}
            		else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
            		}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    		}
    		
    		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.EXPAND".equals(action)) {
    			
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Expansion works on whatever playlist an earlier LOAD, EXPAND or
    			// setCurrentPlaylist call left; with none, ERROR_EXPANDING is broadcast with no
    			// id.
    			final Playlist inPlaylist = getCurrentPlaylist();
    			
    			if (inPlaylist != null) {
	    			String playlistId    = inPlaylist.id;
	    			int    filesResID    = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int    titlesResID   = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int    descriptsResID= intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	    			int    trackTypesResID=intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	    			String fileName      = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
	    			// A save afterwards needs both the SAVE_AFTER_EXPANDING flag and a file name
	    			// other than the empty string.
	    			boolean saveAfter    = !"".equals(fileName) && intent.getBooleanExtra(
	    					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			
	    			Playlist expandedPlaylist = null;
	    			// Read once, so the checks below can tell a cancel that came before expansion,
	    			// reported right here, from one that reached the expander while it ran.
	    			final boolean wasCancelled = cancelled;
	    			
	    			if (wasCancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, inPlaylist.id);
	    			}
	    			else if (inPlaylist != null) {
	    				Resources res = getResources();
	    				
	    				if (res != null) {
	    					expander = new Playlist.PlaylistExpander(inPlaylist.id,
	    							inPlaylist.title);
	    					if (cancelled) {
	    						// A cancel may have arrived before this expander was assigned
	    						expander.cancel();
	    					}
	        				if (expander != null) {
	        					final String[] files        = res.getStringArray(filesResID);
	        					final String[] titles       = res.getStringArray(titlesResID);
	        					final String[] descriptions = res.getStringArray(descriptsResID);
	        					final String[] trackTypes   = res.getStringArray(trackTypesResID);
	        					// Author, description and image are copied from the input so the
	        					// expanded playlist keeps them; id and title went in through the
	        					// constructor.
	        					expander.author = inPlaylist.author;
	        					expander.description= inPlaylist.description;
	        					expander.image = inPlaylist.image;
	        					// expand runs on this worker thread and can be interrupted by a
	        					// CANCEL that calls expander.cancel() from the main thread.
	        					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	    				}
	    			}
	    			
	    			// A cancel during expansion takes precedence over any result, so a playlist
	    			// built by a cancelled expander is never made current.
	    			if (!wasCancelled && expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	    			}
	    			else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	            		if (expandedPlaylist != null) {
	            			setCurrentPlaylist(expandedPlaylist);
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                		sendBroadcast(broadcastIntent);
	                		// The save comes after the EXPANDED broadcast, so receivers hear of
	                		// the expansion before the SAVED or ERROR broadcast that savePlaylist
	                		// sends.
	                		if (saveAfter) {
	                			savePlaylist(expandedPlaylist, fileName);
	                		}
	            		}
	    			}
	    			else if (!wasCancelled) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		
    		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.SAVE".equals(action)) {
    			// savePlaylist sets SAVING again and reports ERROR_SAVING itself when there is no
    			// current playlist or no file name.
    			setStatus(PlaylistStatus.SAVING);
    			final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
    			savePlaylist(getCurrentPlaylist(), fileName);
    		}
    		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.CANCEL".equals(action)) {
    			// handled by onStartCommand()
    		}
    	}
	}
	
	/**
	 * Uses commit, which writes synchronously, so the new status is stored before the worker goes
	 * on and getStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus pms) {
		status = pms;
		
		// Save the playlist's status to SharedPreferences.
		SharedPreferences dao = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager", Context.MODE_PRIVATE);
		if (dao != null) {
			final SharedPreferences.Editor e = dao.edit();
			if (e != null) {
				e.putString("STATUS", pms.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an Intent indicating that an error has occurred while loading, expanding
	 * or saving a playlist. Should be called after the status member variable is set.
	 */
	private void broadcastError(String fileName, String playlistId) {

		// Create and broadcast the intent with the playlist status.
		final Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());	
		// Each id extra is left out when null, so receivers must check whether it is present.
		if (fileName != null) {
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Loads a playlist from the given file unless it is older than maxAge.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist        playlist   = null;
		
		// Stored in the field before load runs so a CANCEL or onDestroy arriving meanwhile can
		// mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// This will throw a FileNotFoundException if the file is not found so
				// subsequent code will not be executed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
    				// Example: with maxAge 86400000 and a file saved 90000000 ms ago, age exceeds
    				// maxAge, so STALE is set and null returned; a timestamp later than now gives
    				// a negative age and is also STALE, and maxAge 0 or less accepts any age.
    				long age = now - loader.timestamp;
    				if (maxAge > 0 && (age < 0 || age > 	maxAge)) {
    		    		setStatus(PlaylistStatus.STALE);
    				}
    				else {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
    				}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Playlist is not saved yet so nothing to load.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Bad file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, null name or empty name fails at once with ERROR_SAVING and never
		// touches the loader field.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so the SAVING check in onDestroy is what keeps a
			// destroy from cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
					// an IOException.
					setStatus(PlaylistStatus.SAVED);
					
					// Create and broadcast the intent with the filename of the saved playlist.
					final Intent intent = new Intent();
					intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Static, so the playlist outlives this service instance for as long as the process runs.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Retrieves the playlist's status from SharedPreferences, which is synchronized with
	 * the playlist's status as determined by the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pms = PlaylistStatus.UNKNOWN;
		
		SharedPreferences dao = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager", Context.MODE_PRIVATE);
		// Without a STATUS key UNKNOWN is returned; a stored value is turned back into the enum by
		// name, as written by setStatus.
		if (dao != null && dao.contains("STATUS")) {
			pms = PlaylistStatus.valueOf(dao.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return pms;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pms = getStatus(context);
		// EXPANDING counts as loading, so callers waiting for a load also wait through an
		// expansion.
		return (pms == PlaylistStatus.LOADING || pms == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pms = getStatus(context);
		return pms == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pms = getStatus(context);
		// EXPANDING counts here as well; an EXPAND with SAVE_AFTER_EXPANDING goes on to save.
		return (pms == PlaylistStatus.SAVING || pms == PlaylistStatus.EXPANDING);
	}
}
