/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. A loaded or expanded
 * playlist is kept in one static field that other components read through getCurrentPlaylist. Each
 * step writes a status both to a field and to SharedPreferences, so readStatus and the is* helpers
 * can report progress even when the service is not running. Results go out as broadcasts: loaded,
 * not loaded, expanded, saved or error. The loader and expander fields let the main thread cancel
 * work that the worker thread started.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio163087_PlaylistManager extends IntentService {
	
	// current playlist - globally managed by the Audio163087_PlaylistManager
	private static Playlist currentPlaylist;
	/**
	 * Returns whatever the last successful LOAD or EXPAND stored, or what setCurrentPlaylist set;
	 * null until then.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// current status - also persisted so that it can be read while the Service is not running
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// flag set when CANCEL Intent received
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio163087_PlaylistManager() {
		super("Audio163087_PlaylistManager");
	}
	
	/**
	 * Lets other code install a playlist directly, for example so that a later EXPAND or SAVE has
	 * one to work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio163087_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the read finished without cancel or failure and the file is not stale. A
	 * cancelled read leaves the status as it was; a failed one sets ERROR_LOADING. 'now' is taken
	 * before the read, so reading time does not add to the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgePlaylistMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age check below compares this moment with loader.timestamp, which the load
				// fills in.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// check loader status - may have been cancelled
				if (loader.isCancelled()) {
					// cancelled - so do nothing
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// check playlist age
					long age = (now - loader.timestamp);
					// A max age of zero or less turns the age check off. Example with the default
					// 86400000: a file stamped 90000000 ms before now has an age above the limit,
					// so it is STALE. A timestamp in the future gives a negative age, which also
					// counts as STALE.
					if (maxAgePlaylistMilliSecs > 0 && (
							age < 0 || age > maxAgePlaylistMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// everything ok - now convert the loaded data to a Playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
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
	 * Reads the status that setStatus last committed, and returns UNKNOWN when nothing has been
	 * stored yet. The preferences name must match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the file name and returns early. A bad argument or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && (fileName != null && !"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			
			// write playlist data to playlist file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intentBroadcast = new Intent();
	            intentBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
	            sendBroadcast(intentBroadcast);
	            
	        	// Returning here skips the error status and broadcast at the end of the method.
	        	return;
	            
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes the preference synchronously, so once this returns, readStatus in any
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// persist the status so that it can be read via readStatus
		SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor  = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status field, so callers must set the failure status
	 * before calling. This lets receivers tell a cancel from a load, expand or save error.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// send broadcast information on error 
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
	        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
	        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentBroadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, since an expand may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled, but not while a save is in progress. A
		// running or pending expand is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.LOAD".equals(action)) {
				// reset state
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default max age is 24 hours (86400000 ms).
				final long maxAgePlaylistMilliSecs = intent.getLongExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgePlaylistMilliSecs);
					
					// if there is a CANCEL pending - cancel execution now
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						
					} else {
					
						if (playlist != null) {
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
						        intentBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        // currentPlaylist is set before the broadcast, so receivers can
						        // fetch it through getCurrentPlaylist.
						        Audio163087_PlaylistManager.currentPlaylist = playlist;
						        // send the filename, not playlist id
						        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
						        sendBroadcast(intentBroadcast);
							}
						} else {
							// send broadcast information on error 
					        Intent intentBroadcast = new Intent();
					        intentBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
					        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
					        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					        sendBroadcast(intentBroadcast);
						}
					}
				} else {
					// A null or empty file name is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; without
				// one it ends with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
						
					// The four ids are passed straight to getStringArray below, so each must name
					// a string-array resource.
					final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// An empty file name disables saving. A null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAllowed = (!"".equals(fileName)) &&
							intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		
		    		// expand the current playlist
		    		Playlist expanded = null;
					// Checks the flag before any work starts, so a cancel that arrived while the
					// request was queued ends it at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// expand the current playlist with the given resource arrays
						Resources r = getResources();
						if (r != null) {
							// The expander takes the id and title, plus the metadata copied below,
							// from the current playlist, so the expanded playlist keeps its
							// identity.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.version = playlist.version;
								// expand adds the four parallel arrays to the builder, and build
								// produces the new Playlist.
								expanded = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// if there is a CANCEL pending - cancel execution now
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent intentBroadcast = new Intent();
					        intentBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the current one before the broadcast,
					        // which sends its id rather than a file name.
					        Audio163087_PlaylistManager.currentPlaylist = expanded;
					        intentBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					        sendBroadcast(intentBroadcast);
						}
	    				
	    				// Saving happens after the broadcast; savePlaylist then overwrites
	    				// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
	    				if (saveAllowed) {
	    					savePlaylist(expanded, fileName);
	    				}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    	
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.CANCEL".equals(action)) {
				// NOTE: a CANCEL Intent is processed by onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each Intent arrives, before it is queued for onHandleIntent.
		// That lets CANCEL reach work that is already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			// if there is a CANCEL pending - cancel execution now
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// cancel any processing
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// CANCEL is queued as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
