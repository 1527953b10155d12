/*
 * An IntentService that loads, expands and saves a playlist on a worker thread, choosing the work
 * from each incoming intent's action and reporting each outcome by broadcast. The loaded or
 * expanded playlist is kept in a static field shared across service instances, so EXPAND and SAVE
 * depend on an earlier LOAD or EXPAND having filled it. Each call to setStatus updates a volatile
 * field and also commits the status to private shared preferences, so other components can check
 * progress through the static is* methods without binding to the service. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it sets a flag and cancels the active loader
 * or expander while the worker thread may still be busy. onDestroy cancels a loader or expander
 * that is still pending or running.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162582_PlaylistManager extends IntentService {
	
	/**
	 * Action names matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String LOAD 											= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.action.LOAD";
	public static final String EXPAND 											= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.action.EXPAND";
	public static final String CANCEL 											= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.action.CANCEL";
	public static final String SAVE 							    			= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.action.SAVE";

	/**
	 * Extra keys read from request intents and written into broadcast intents; the resource ID
	 * extras default to 0 when absent.
	 */
	public static final String EXTRA_FILENAME 									= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 							= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 								= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 								= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS 									= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 								= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent for each outcome; every broadcast carries CATEGORY_DEFAULT, and ERROR
	 * also carries the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 					= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 						= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 									= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, from either a load or a save, so onStartCommand and onDestroy
	 * can reach it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives a single service instance; replaced after a successful load
	 * or expand, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the status; setStatus also persists it, and broadcastError and the
	 * NOT_LOADED broadcast read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio162582_PlaylistManager() {
		super("Audio162582_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		Audio162582_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens and is within maxAgeMillis. Otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled
	 * during open, the status is left as LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// Open the playlist file and get the time it was last modified
				
				long nowInMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with the default maxAgeMillis of 86400000 and a file modified
					// 90000000 ms before the load started, ageInMillis exceeds the limit and the
					// status becomes STALE; a negative age, from a timestamp later than now, is
					// also treated as stale.
					long ageInMillis = nowInMillis - loader.timestamp;
					
					// A maxAgeMillis of zero or less disables the age check, so any successfully
					// opened file counts as fresh.
					if (maxAgeMillis <= 0 || ageInMillis >= 0 && ageInMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted to the same preferences file, giving UNKNOWN when
	 * nothing was written yet; valueOf throws IllegalArgumentException if the stored text matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				managerStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return managerStatus;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a new loader, writes it, and broadcasts SAVED with the filename, or an error
	 * carrying ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in the shared field lets onStartCommand reach it, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows and a
	 * receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162582.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the field, so setStatus must run before this call for receivers
	 * to see the matching error status.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING both count as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	/**
	 * While a save is in progress the loader is left running so the write can finish; a pending or
	 * running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * requests are handled in the order they arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();

			if (LOAD.equals(action)) {

				// ********** LOAD **********

				setStatus(PlaylistStatus.LOADING);

				Playlist loadedPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					// Load the playlist file
					loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
				
					// Checks the service flag as well as the loader and expander, since a CANCEL
					// may have marked any of them while the file was being read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						
						if (loadedPlaylist != null) {
							
							if (loadedPlaylist != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The shared playlist is replaced before the broadcast, so a
					        	// receiver calling getCurrentPlaylist gets the newly loaded one.
					        	currentPlaylist = loadedPlaylist;
					        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
							
						} else {
							
							// NOT_LOADED carries the status left by loadPlaylistFile, such as
							// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (EXPAND.equals(action)) {

				// ********** EXPAND **********

				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND builds on whatever playlist is already shared; with none it goes straight
				// to ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				
				String playlistId = null;

				// Zero is never a valid resource ID, so a missing extra makes getStringArray throw
				// NotFoundException below, which leaves expandedPlaylist null and ends in
				// ERROR_EXPANDING.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String filename = null;

				boolean saveAfterExpanding = false;

				Playlist expandedPlaylist = null;

				if (basePlaylist != null) {

					playlistId = basePlaylist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					final String EMPTY_STRING = "";

					// The save flag is only read when the filename is not empty; a null filename
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					if (!(EMPTY_STRING.equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel seen here returns before any expander is created, so the expander
					// checks below are not reached.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
						
					} else {
						
						if (basePlaylist != null) {
							
							Resources resources = getResources();
							
							if (resources != null) {
								
					        	// Create a new expander for the base playlist
					        	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					        	if (cancelled) {
					        		// A cancel may have arrived before this expander was assigned
					        		expander.cancel();
					        	}
					        	
					        	if (expander != null) {
					        		
						        	// Get the arrays of filenames, titles, descriptions and track types that match the resource IDs

						        	try {
						        	// Each array is looked up by its own resource ID; one missing
						        	// ID aborts the whole expansion through the catch below.
						        	String[] displaySequence = resources.getStringArray(filesResId);
						        	String[] titles = resources.getStringArray(titlesResId);
						        	String[] descriptions = resources.getStringArray(descriptionsResId);
						        	String[] trackTypes = resources.getStringArray(trackTypesResId);

						        	// Copies the base playlist's metadata so the expanded playlist
						        	// keeps its description, version and author.
						        	expander.description = basePlaylist.description;
						        	expander.version = basePlaylist.version;
						        	expander.author = basePlaylist.author;

						        	// Concatenate the base playlist with the sequences from the resources
						        	// and get the expanded playlist object
						        	expandedPlaylist = expander.expand(displaySequence, titles, descriptions, trackTypes).build();
						        	} catch (Resources.NotFoundException e) {
						        		e.printStackTrace();
						        	}
					        	}
							}
						}
					}

					// Cancellation is checked before the result, so an expansion cancelled part
					// way is reported as CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The shared playlist is replaced before broadcasting, so
					        	// receivers reading getCurrentPlaylist see the expanded one.
					        	currentPlaylist = expandedPlaylist;
					        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							// Saving happens after the EXPANDED broadcast and moves the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (Audio162582_PlaylistManager.SAVE.equals(action)) {

				// ********** SAVE **********

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared; if none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);

			} else if (Audio162582_PlaylistManager.CANCEL.equals(action)) {

				// ********** CANCEL **********

				// Handled in onStartCommand for immediate effect
			}
		}
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while the worker thread may still be busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy and its
				// own cancellation of pending work.
				stopSelf();
			}
    	}
    	
		// CANCEL is passed on to super as well, so it is also queued, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
}
