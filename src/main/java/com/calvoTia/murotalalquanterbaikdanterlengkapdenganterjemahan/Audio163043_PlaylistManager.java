/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome by broadcast intents. onHandleIntent dispatches on the intent action: load and save go
 * to PlaylistLoader through loadPlaylist and savePlaylist, and expand builds a PlaylistExpander
 * from string-array resources. The static currentPlaylist is the output of load and expand and the
 * input of expand and save, so expand or save needs an earlier successful load or a
 * setCurrentPlaylist call. Every status change goes through setStatus, which also writes it to
 * private SharedPreferences so the static getStatus helpers can read it from any context. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and expander
 * that the worker thread checks.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163043_PlaylistManager extends IntentService {
	/**
	 * The status is stored in this preferences file under PREFERENCE_STATUS as the enum constant's
	 * name.
	 */
	private static final String PREFERENCES_NAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private static final String ACTION_LOAD =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts; every one is sent with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163043.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Default maximum age of a loaded playlist file: one day. */
	private static final long LOAD_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread so
	 * they can cancel the work in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and never cleared in this class, so once set it affects every
	 * later request handled by this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static and unsynchronized: it is shared by all instances and outlives the service, and it is
	 * written from the worker thread.
	 */
	private static Playlist currentPlaylist;
	
	public Audio163043_PlaylistManager() {
		super("Audio163043_PlaylistManager");
	}
	
	/**
	 * Get the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist, or null.
	 */
	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from a file.<br/>
	 * This runs inside the IntentService worker thread.
	 * 
	 * @param filename the name of the file to load.
	 * @param maxAge the timeout duration in milliseconds. If the file is older than this, the file is not loaded.
	 * 
	 * @return the loaded playlist, if the file is found and fresh.
	 */
	private final Playlist loadPlaylist(final String filename,
																			final long maxAge) {
		Playlist result = null;
		
		// Stored in the field rather than a local so a cancel arriving in onStartCommand during
		// load() can reach it.
		loader = new PlaylistLoader();
		
		if(loader != null) {
			try {
				final long timeStart = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// On cancel, result stays null and status is left as the caller set it (LOADING).
				// A loader error sets ERROR_LOADING.
				if(!loader.isCancelled()) {
					if(!loader.hasFailed()) {
					  
						// Age is measured from just before load() started. For example, a start of
						// 1,000,000 and a timestamp of 900,000 give 100,000 ms, which is fresh
						// under the default one-day limit.
						final long fileAge = (timeStart - loader.timestamp);
						
						// A maxAge of zero or less turns off the age check. A negative age,
						// meaning a timestamp in the future, counts as stale just like an old
						// file.
						if(maxAge > 0
							  && (fileAge < 0 ||
							      fileAge > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {						
							result = loader.getPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException e) {
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus constant.
	 */
	final static PlaylistStatus getStatus(final ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;  
		
		SharedPreferences preferences =
			activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null
				 && preferences.contains(PREFERENCE_STATUS)) {
		  result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	final static boolean isExpanding(final ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	final static boolean isLoading(final ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		
		// EXPANDING counts as loading here and also as saving in isSaving, since an expansion can
		// be followed by a save in the same request.
		return status == PlaylistStatus.LOADING
			  || status == PlaylistStatus.EXPANDING;
	}

	final static boolean isSaving(final ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		
		return status == PlaylistStatus.SAVING
			  || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replace the current playlist.
	 * 
	 * @param playlist the new playlist.
	 */
	final static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the provided playlist into a file.<br/>
	 * This runs inside the IntentService worker thread.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the name of the file to save.
	 */
	private final void savePlaylist(final Playlist playlist,
																	final String filename) {
		// A null or empty filename is rejected before any loader is created. The error broadcast
		// then carries ERROR_SAVING, plus the filename if it is not null.
		if(playlist == null
			  || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// ACTION_SAVE has already set SAVING, but the expand-then-save path arrives here with
			// EXPANDED. It needs SAVING so onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later cancel targets this save rather than an
			// earlier load.
			loader = new PlaylistLoader(playlist);
      
      if(loader != null) {
      	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(intent);
				}
				catch(IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private final void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if(preferences != null) {
			Editor editor = preferences.edit();
			
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit() writes synchronously on the worker thread, so getStatus called right
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so every caller runs setStatus with the error status
	 * before calling this.
	 */
	private final void broadcastError(final String filename,
			                              final String playlistId) {
  	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	 @Override
	 public void onCreate() {
		super.onCreate();
	}
	 
	 @Override
	 public void onDestroy() {
		 // While a save is in progress the loader is left alone. Otherwise its state is set to
		 // CANCELLED directly, just as onStartCommand does.
		 if(status != PlaylistStatus.SAVING) {
       // Cancel the loader unless a playlist is being saved.
       if(loader != null &&
       	  (loader.isLoading() ||
       	   loader.isSaving())) {
				 loader.state = LoaderState.CANCELLED;
       }
		 }
		
		 // An expander is cancelled whether it is still pending or already running.
		 if(expander != null &&
		 	  (expander.isPending() ||
		 	   expander.isRunning())) {
		 	expander.cancel();
		 }
		 
		 super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
      	// LOADING is stored before the filename is checked, so readers see loading even when the
      	// request fails at once.
      	setStatus(PlaylistStatus.LOADING);
				
      	final String filename =
      		intent.getStringExtra(EXTRA_FILENAME);
      	final long maxAge =
      		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS);
      	
        Playlist loadedPlaylist = null;
        
      	if(filename != null && !"".equals(filename)) {
      		loadedPlaylist = loadPlaylist(filename, maxAge);
      		
	      	// Check if loading was cancelled.
	      	if(cancelled ||
	      		 (loader != null && loader.isCancelled()) ||
	      		 (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
	      	else if(loadedPlaylist != null) {
	      		if(loadedPlaylist != null) {
	      			Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
						  // The current playlist is replaced before the broadcast is sent, so
						  // receivers calling getCurrentPlaylist see the new one.
						  setCurrentPlaylist(loadedPlaylist);
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
	      		}
	      	}
	      	else {
	      		Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// One of STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
						// was cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
					  broadcast.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcast);
	      	}
      	}
      	else {
      		// A missing or empty filename gives ERROR_LOADING without touching the loader.
      		setStatus(PlaylistStatus.ERROR_LOADING);
      		broadcastError(filename, null);
      	}
      }
      else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
				
      	// Copied into a local so the whole expansion works on one source playlist even if the
      	// static field changes meanwhile.
      	final Playlist sourcePlaylist = currentPlaylist;
      	
      	if(sourcePlaylist != null) {
      		final String playlistId = sourcePlaylist.id;
	      	
      		// These resource ids default to 0 and are passed straight to getStringArray, which
      		// throws Resources.NotFoundException for an id naming no string array.
      		final int filesId =
      			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId =
          	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId =
          	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesId =
          	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      	
	      	final String filename =
	      	  intent.getStringExtra(EXTRA_FILENAME);
	      	
      		// An empty filename disables the save, but a null filename passes this check. In that
      		// case savePlaylist ends with ERROR_SAVING after the expanded broadcast.
      		final boolean saveAfterExpanding =
      			!"".equals(filename) &&
      			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      		
      		Playlist expandedPlaylist = null;
	      	
	        // A cancel that arrived before expansion started ends the request here, before any
	        // expander or resource lookup.
	        if(cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      		broadcastError(null, sourcePlaylist.id);
	      		return;
	        }
	        else {
			      Resources resources;
			      
						if(sourcePlaylist != null) {
							resources = getResources();
					  	
					  	if(resources != null) {
							  expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							  // Covers a cancel that onStartCommand handled while the expander
							  // field was still null or held an older expander.
							  if (cancelled) {
							  	// A cancel may have arrived before this expander was assigned
							  	expander.cancel();
							  }
							  
							  if(expander != null) {
					  			final String[] filesList = resources.getStringArray(filesId);
							  	final String[] titles = resources.getStringArray(titlesId);
							  	final String[] descriptions = resources.getStringArray(descriptionsId);
							  	final String[] trackTypes = resources.getStringArray(typesId);
							  	
							  	// Copies the description and author from
							  	// the source so they carry over into the expanded playlist.
							  	expander.description = sourcePlaylist.description;
							  	
							  	expander.author = sourcePlaylist.author;
							  	
							  	expandedPlaylist = expander.expand(filesList, titles, descriptions, trackTypes).build();
							  }
							}
					  }
	        }
	      	
	        // Cancellation wins over a successfully built playlist. The expanded result is then
	        // discarded, and currentPlaylist keeps the source.
	        if(expander != null &&
	        	 expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	        }
	      	else if(expandedPlaylist != null) {
	      		// EXPANDED is stored and broadcast first; an optional save then moves the status
	      		// on to SAVING and then SAVED or ERROR_SAVING.
	      		setStatus(PlaylistStatus.EXPANDED);
	      		
	      		if(expandedPlaylist != null) {
	      			Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(broadcast);
	      		}
	      		
	      		if(saveAfterExpanding) {
	      			// Runs synchronously in the same request, so listeners receive the expanded
	      			// broadcast before the saved or error one.
	      			savePlaylist(expandedPlaylist, filename);
	      		}
	      	}
	      	else {
	      		setStatus(PlaylistStatus.ERROR_EXPANDING);
	      		broadcastError(null, playlistId);
	      	}
      	}
      	else {
      		// With no current playlist there is nothing to expand, and the error carries neither a
      		// filename nor a playlist id.
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
      		broadcastError(null, null);
      	}
      }
      else if (ACTION_SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
				
      	final String filename =
      	  intent.getStringExtra(EXTRA_FILENAME);
      	
      	// Saves whatever is current at this moment; a null playlist is reported as ERROR_SAVING by
      	// savePlaylist.
      	savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
      	// Do nothing; cancel is handled in onStartCommand method.
      }
    }
  }
	
	/**
	 * Override to receive cancel commands.<br/>
	 * This runs inside the UI thread.
	 */
	@Override
	public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {
		// Runs on the main thread as each start arrives, before the intent is queued. A cancel
		// therefore takes effect while the worker is still busy with an earlier request.
		if(intent != null &&
		   ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			// stopSelf() without a start id asks the system to stop the service, which leads to
			// onDestroy and its own cancellation of the loader and expander.
			stopSelf();
		}
		
    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
