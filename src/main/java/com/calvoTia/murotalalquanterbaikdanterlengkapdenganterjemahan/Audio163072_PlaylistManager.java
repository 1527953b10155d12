/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the current one plus string-array resources,
 * SAVE writes the current playlist, and CANCEL stops whatever is running. The loaded or expanded
 * playlist is kept in a static field that other classes read and replace through the static getter
 * and setter. Each step records its PlaylistStatus both in a field and in SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can query progress from any context.
 * Results and failures go out as broadcasts whose status and filename extras tell receivers what
 * happened.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163072_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError copies it into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the job currently in progress so onStartCommand and onDestroy, on the main thread, can
	 * mark it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by the
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;

	public Audio163072_PlaylistManager() {
		super("Audio163072_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * acceptableAge is in milliseconds, and zero or less turns the age check off. Returns null
	 * when the load is cancelled, fails, is stale, has no file or throws. On cancel the status is
	 * left as it was; a quiet failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long acceptableAge) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL arriving during the read can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					//do nothing
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The file's age is measured from the moment before loading began, so time
					// spent reading does not count toward it.
					long period = before - loader.timestamp;
					// A negative period, meaning a timestamp later than now, also counts as stale;
					// with the default limit of 86,400,000 ms (24 hours), a file stamped
					// 90,000,000 ms ago gives period > acceptableAge and is rejected.
					if ((acceptableAge > 0) && ((period < 0L) || (period > acceptableAge))) {
						//The playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						//The playlist was loaded successfully
						playlist = loader.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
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
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// Reached only when the key exists; a stored string that is not an enum constant name
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		} //else just proceed
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input skips the save and falls through to the ERROR_SAVING path below.
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return; //Nothing to do
			} else {
				try {
					loader.save(this, filename);
					//The playlist was saved.
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returns so the error handling after the if-block runs only for bad input or
					// a failed write.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} //else bad input
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the preference are set together; commit writes synchronously, so a readStatus
	 * call from another component right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			} //else not possible to change the preferences
		} //else preferences not available
	}
	
	/**
	 * Callers set the failure status first, because the STATUS extra is read from the field at
	 * this point; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING is counted here as well as in isLoading, so during an expansion both checks
		// return true.
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a pending or running load is marked
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ( loader.isPending() || loader.isRunning() ) { //The playlist is being loaded right now
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //stop the loading
			}
		} else {
			//the playlist is being saved right now; do NOT stop the saving
		}
		
		if (expander != null) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.LOAD".equals(action)) {
				//Load the playlist from disk
				setStatus( PlaylistStatus.LOADING );
				
				final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				final long acceptableAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && (!"".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, acceptableAge);
					
					// A cancel takes priority over any result, so even a successfully loaded
					// playlist is dropped and reported as CANCELLED_LOADING.
					if ( cancelRequested ||
						 ((loader != null) && (loader.isCancelled())) ||
						 ((expander != null) && (expander.isCancelled())) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(fileName, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						} //else do nothing; the error condition was previously handled
						
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename fails without touching disk; broadcastError then
					// leaves out the filename extra if it is null.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(fileName, null);
				}
				
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.EXPAND".equals(action)) {
				//Expand the titles and descriptions of the current Playlist
				setStatus( PlaylistStatus.EXPANDING );
				
				// Copied once so that a later setCurrentPlaylist call cannot change which playlist
				// this expansion reads.
				final Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null) {
					final String srcPlaylistId = currPlaylist.id;
					// The four extras are resource ids of string arrays read below; each one
					// defaults to 0 when the extra is absent.
					final int filenamesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String destPlaylistFilename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here; a null filename still passes and is
					// then refused by savePlaylist, which reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(destPlaylistFilename)) &&
							intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this job started ends the job before any
					// resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (cancelRequested) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String [] filenames = resources.getStringArray(filenamesArrayId);
								String [] titles = resources.getStringArray(titlesArrayId);
								String [] descriptions = resources.getStringArray(descriptionsArrayId);
								String [] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Author, category and description come from the source playlist,
								// so the expanded playlist keeps them and only gains the track
								// data from the resource arrays.
								expander.author = currPlaylist.author;
								expander.category = currPlaylist.category;
								expander.description = currPlaylist.description;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Checked before the result, so an expansion cancelled midway is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, srcPlaylistId );

					} else if (expandedPlaylist != null) {
						setStatus( PlaylistStatus.EXPANDED );
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						} //else do nothing; the error condition was previously handled
						
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, destPlaylistFilename);
						} //else do nothing
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, srcPlaylistId );
					}
				} else { //currPlaylist == null
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.SAVE".equals(action)) {
				//Save the current playlist
				setStatus( PlaylistStatus.SAVING );
				// savePlaylist checks this filename and the static playlist, reporting
				// ERROR_SAVING if either is null or the name is empty.
				final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
				
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		} //else bad input
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued for
		// onHandleIntent, so CANCEL takes effect at once instead of waiting for the running job to
		// finish.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					// The loader's state is set directly, and the running load is expected to see
					// it and stop.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //force playlist loader to cancel
				}
				if (expander != null) {
					expander.cancel(); //force playlist expander to cancel
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
