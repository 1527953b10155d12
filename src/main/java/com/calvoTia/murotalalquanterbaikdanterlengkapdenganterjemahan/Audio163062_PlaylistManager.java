/*
 * Runs playlist work in the background: it loads a stored playlist file, expands the loaded
 * playlist into a full one from four string-array resources, and saves a playlist to a file, with
 * each step requested by an intent action. IntentService hands the queued intents to
 * onHandleIntent one at a time on a worker thread, and the results go out as broadcasts. The
 * static currentPlaylist carries data between steps: LOAD sets the unexpanded playlist, EXPAND
 * reads it and replaces it with the expanded one, and SAVE writes it, so LOAD must come first.
 * Every status change is also written to shared preferences, so other components can poll it
 * through readStatus. A CANCEL intent is caught in onStartCommand and sets flags that the worker
 * checks.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.IOException;

public class Audio163062_PlaylistManager extends IntentService {

	public static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	
	private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This is 24 * 60 * 60 * 1000 ms. It is the default maximum age when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day
	

	/**
	 * Static so that it outlives the service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist. The service may be destroyed once its queue
	 * empties.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	
	public Audio163062_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio163062_PlaylistManager");
	}
	
	/**
	 * Gets current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/*
	 * Loads the playlist from storage.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		Playlist playlist = null;
		
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, fileName);
				
				// A cancel without a failure leaves the status at LOADING and returns null.
				// onHandleIntent then sees the cancelled loader and records CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// playlist not loaded at this stage
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxPlaylistAge 86400000 and a file stamped 90000000 ms ago,
					// age exceeds the limit, so the result is STALE and null is returned. A
					// timestamp in the future gives a negative age and also counts as stale. A
					// maxPlaylistAge of zero or less turns the age check off.
					long age = now - playlistStore.timestamp; // in milliseconds, may be negative

					if ((maxPlaylistAge > 0) && (age < 0 || age > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
				
			} catch (java.io.FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	

	/**
	 * Returns the status of the service as last stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final android.content.SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN. Stored values always come from
		// setStatus via name(), so valueOf maps them back to the same constant.
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/*
	 * Saves current playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// A null or empty file name, or no playlist, ends the save at once with ERROR_SAVING and
		// an error broadcast.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the store running, so a write in progress
		// is not marked cancelled.
		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (playlistStore != null) {
			try {
				playlistStore.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		        sendBroadcast(broadcastIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}

		}
	}	

	
	/*
	 * Updates stored status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		final android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is already readable by the time
				// any broadcast that follows is sent.
				edit.commit();
			}
		}
	}
	
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The broadcast carries the status field as it stands, so callers set the failure status
	    // before calling this.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        sendBroadcast(broadcastIntent);
	}
	
	
	
	
	
	
	/*
	 * Checks if playlist is currently being expanded to full playlist data structure.
	 */
	static boolean isExpanding(android.content.ContextWrapper wrapper) {
		// These checks read the preferences, not the status field, so they work from components
		// that hold no reference to this service.
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();



	}

	@Override
	public void onDestroy() {
		
		// stop work
		
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running load is stopped here, by setting its state directly. The
			// expander below is cancelled whatever the status.
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {  // Loads the playlist from file.
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
				
					// The result is reported only if none of the three cancel sources fired: the
					// service flag, the loader state or the expander.
					if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // stores valid but unexpanded playlist
						        currentPlaylist = playlist;
						        
							    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers read EXTRA_STATUS to tell a stale file from a missing or
							// unreadable one.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			
				
			} else if (ACTION_EXPAND.equals(action)) {  // Expands the loaded playlist to full data structure.
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource-id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving even when the flag is set. A null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist outputPlaylist = null;
					
					// The cancel flag is checked before any resource work begins.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts with the loaded playlist's id and title.
							// Description, version and author are copied in next.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								String[] fileList = res.getStringArray(filesResId);
								String[] titleList = res.getStringArray(titlesResId);
								String[] descrptnList = res.getStringArray(descriptionsResId);
								String[] trackTypeList = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.version = playlist.version;
								playlistExpander.author = playlist.author;
								// The four arrays are passed to expand together as parallel lists,
								// and build produces the full playlist.
								outputPlaylist = playlistExpander.expand(fileList, titleList, descrptnList, trackTypeList).build();
							}
						}
					}
					
					// A cancellation seen after expansion wins over any result, so a built
					// playlist is dropped rather than published.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {  // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // stores fully expanded playlist
					        currentPlaylist = outputPlaylist;
					        
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
					        sendBroadcast(broadcastIntent);
					        
						}
						
						// Saving comes after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, savePlaylistFilename);
						}
						
					} else {  // unable to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {  // no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if (ACTION_SAVE.equals(action)) {  // Saves playlist to file.
				
				// savePlaylist sets SAVING again after its argument checks. This earlier call
				// marks the status before currentPlaylist is read.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {  // Cancels from outside.
				// handled in onStartCommand()
			}
		}
		
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches the work the worker is busy with
		// instead of waiting behind it in the queue. The intent is still passed to super, and
		// onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {  // Cancels from outside.
			// Nothing shown resets this flag, so later intents handled by the same instance report
			// cancellation.
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
        	// Stopping the service leads to onDestroy, which stops any loader or expander that is
        	// still pending or running.
        	this.stopSelf();
        }

		return super.onStartCommand(intent, flags, startId);
	}

}
