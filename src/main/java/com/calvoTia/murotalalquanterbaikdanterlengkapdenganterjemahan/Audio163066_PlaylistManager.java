/*
 * An Android IntentService that loads, expands and saves a playlist on its worker thread, keeping
 * the result in a static field that callers reach through getPlaylist and setPlaylist. Each step
 * records a PlaylistStatus in a volatile field and in SharedPreferences, so other components can
 * poll progress through readStatus and the is… queries without binding to the service. LOAD reads
 * a file through a PlaylistLoader and rejects stale ones. EXPAND builds a new playlist from four
 * string-array resources with a PlaylistExpander and may then save it, and SAVE writes the current
 * playlist. Results go out as broadcasts, while CANCEL is intercepted in onStartCommand so it can
 * stop work already running.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;

public class Audio163066_PlaylistManager extends IntentService {
	// the current playlist, may be null
	private static Playlist currentPlaylist;
	
	// loader and expander are member fields to be accessible from onDestroy handler
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// the status is also persisted in SharedPreferences so that it can be read
	// from outside the service
	private volatile boolean cancelled;
	/**
	 * Also read by broadcastError and the not-loaded broadcast as the STATUS extra, so setStatus
	 * must run before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// --------------------------------------------------------------------------
	// CTOR / DTOR / HANDLERS

	public Audio163066_PlaylistManager() {
		super("Audio163066_PlaylistManager");
	}

	// package visibility
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	// loads the playlist from the specified file; returns null if it is missing,
	// stale, cancelled or could not be read
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on failure, staleness, a missing file or cancellation, and records which of
		// these happened in the status.
		Playlist result = null;
	    // Stored in the field rather than a local so a CANCEL or onDestroy on the main thread can
	    // cancel this load while it runs.
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null)
	        return result;
	    try {
		    long now = System.currentTimeMillis();
	        loader.load(this, filename);
	        // cancelled or failed: nothing to return
	        if (loader.hasFailed())
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        if (loader.isCancelled() || loader.hasFailed())
	        	return result;
	        // Worked example: with maxAge 50000, now 100000 and a timestamp of 40000, age is
	        // 60000, which exceeds maxAge, so the result is STALE and null. A timestamp later than
	        // now gives a negative age and is also stale, while a maxAge of 0 or less turns the
	        // check off.
	        long age = now - loader.timestamp;
			boolean isStale = maxAge > 0 && (age < 0 || age > maxAge);
	        if (isStale)
	            setStatus(PlaylistStatus.STALE);
	        else {
	            result = loader.getPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	        }
	    } catch (FileNotFoundException ex) {
	        setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (java.io.IOException ex) {
	        ex.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the STATUS key must match the ones setStatus writes.
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager",
				Context.MODE_PRIVATE
			);
		// With no STATUS key the result is UNKNOWN; valueOf throws IllegalArgumentException for a
		// stored string that is not a constant name.
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				));
		return result;
	}

	/**
	 * Replaces the shared playlist that a later SAVE or EXPAND will use.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// saves the playlist to the given file and broadcasts the result
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path below, as does an IOException.
		if (
				playlist != null && 
				filename != null && 
				!"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel the loader while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
	        	// SAVED is stored before the broadcast, so receivers that call readStatus already
	        	// see it.
	        	setStatus(PlaylistStatus.SAVED);
	        	// notify listeners that the playlist was saved
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
	        	sendBroadcast(broadcastIntent);
				return;
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
		}
		// this line is only reached with error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// keeps the status in memory and persists it in SharedPreferences
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that a broadcast sent right after this call carries the new
		// name. commit writes synchronously, so readStatus sees the value once this method
		// returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
		        prefsEditor.putString("STATUS", status.name());
		        prefsEditor.commit();
		    }
		}
	}

	/**
	 * The STATUS extra comes from the field, and the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(broadcastIntent);
	}

	// --------------------------------------------------------------------------
	// STATUS QUERIES

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		// These queries read the persisted value, which outlives the service and so shows the last
		// step that was recorded.
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (
			status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress; a pending or running expander
		// is always cancelled.
		if (
				status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())
		)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (
				expander != null && 
				(expander.isPending() || expander.isRunning())
		)
			expander.cancel();
		super.onDestroy();
	}
    
	// handles cancel requests right away instead of queueing them
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
        // flag and stop the current work at once. The CANCEL intent is still passed to super, and
        // onHandleIntent later ignores it.
        if (
        		intent != null &&
        		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.CANCEL".equals(intent.getAction())
        ) {
        	cancelled = true; // checked by onHandleIntent
        	// cancel loading by setting loader to cancel state
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	// cancel expanding
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	// --------------------------------------------------------------------------
	// IPC 
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.LOAD".equals(action)
		) {
			
			// Written first so pollers see LOADING for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String file = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L
			);
			Playlist playlist = null;
			// A missing or empty filename is reported as ERROR_LOADING without trying to load.
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			} else
				playlist = loadPlaylist(file, maxAge);
			
			// Checked after loading, so a cancel overrides any status loadPlaylist set, FRESH
			// included. The expander field may still hold one cancelled by an earlier EXPAND, and
			// that also makes this load report cancellation.
			if (
					cancelled 
					||
					loader != null && loader.isCancelled() || 
					expander != null && expander.isCancelled()
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
				return;			
			}
			// The broadcast carries the status loadPlaylist left, such as NOT_FOUND or STALE.
			if (playlist == null) {// unsuccessful loading
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(
	        			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        	);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
	        	broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", file);
	        	sendBroadcast(broadcastIntent);
			} else if (playlist != null) {// successful loading
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(
	        			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        	);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before the broadcast so receivers that call getPlaylist get the new
				// list.
				currentPlaylist = playlist;
	        	broadcastIntent.putExtra(
	        			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", 
	        			file
	        	);
	        	sendBroadcast(broadcastIntent);
			}
	        
		} else if (
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.EXPAND".equals(action)
		) {
			Playlist expandedList = null;
			setStatus(PlaylistStatus.EXPANDING);
			// a Playlist object is required for expansion
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts below can name the playlist.
			String playlistId = playlist.id;
			// All four ids must name string-array resources; the default of 0 makes getStringArray
			// throw Resources.NotFoundException, which escapes this method.
			int realResCategory = intent.getIntExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
					0
			);
			int realResTitles = intent.getIntExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
					0
			);
			int realResDescriptions = intent.getIntExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0
			);
			int realResTrackTypes = intent.getIntExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0
			);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = 
					!"".equals(filename) && 
					intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			boolean isCancelled = cancelled;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			if (isCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.title
					);
					// This closes the gap in which CANCEL ran in onStartCommand while the field
					// still held null or an older expander.
					if (cancelled) {
						// A cancel may have arrived before this expander was assigned
						expander.cancel();
					}
					if (expander != null) {
						files = res.getStringArray(realResCategory);
						titles = res.getStringArray(realResTitles);
						descriptions = res.getStringArray(realResDescriptions);
						trackTypes = res.getStringArray(realResTrackTypes);
						// The folder must be copied before expand is called.
						expander.folder = playlist.folder;
						expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander takes precedence over a null result, so the receiver sees
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled())	{		
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			} if (expandedList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
	        	if (expandedList != null) {
		        	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(
		        			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
		        	);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The expanded list replaces the shared playlist before the broadcast, so
		        	// receivers that call getPlaylist get it.
		        	currentPlaylist = expandedList;
		        	broadcastIntent.putExtra(
		        			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", 
		        			expandedList.id
		        	);
		        	sendBroadcast(broadcastIntent);
				}
	        	// Saving happens after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
	        	// first and then PLAYLIST_SAVED or ERROR.
	        	if (save)
	        		savePlaylist(expandedList, filename);
			}
			
		} else if (
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.SAVE".equals(action)
		) {
			// Saves the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME")
			);
		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.CANCEL".equals(action)) {
			// CANCEL was already acted on in onStartCommand, so its queued copy does nothing here.
			;
		}
	}
}
