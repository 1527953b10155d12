/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist file
 * through a Playlist.PlaylistLoader and rejects it if stale. EXPAND builds a new playlist from
 * string-array resources with a Playlist.PlaylistExpander, and SAVE writes the current playlist
 * out. Results go out as broadcasts (loaded, not loaded, expanded, saved or error), and a
 * successful load or expand is kept in a static field that other code reads through getPlaylist.
 * Each status change is also written to private SharedPreferences so the static helpers can report
 * state from any context, while CANCEL is acted on in onStartCommand on the main thread.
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
 * Background service for loading, expanding and saving Playlists in a separate thread.
 * <p>
 * To determine the current state of the service, use the static helper methods like {@link #isLoading(ContextWrapper)}.
 */
public class Audio162585_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance for as long as the process lives; it is
	 * replaced only by a successful load or expand, or by setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError reads it for the
	 * STATUS extra and onDestroy reads it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile; it holds whichever loader was created last, for either a load or a save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by CANCEL and never cleared within an instance; a new service instance starts with
	 * false.
	 */
	private volatile boolean cancelled = false;
	
	public Audio162585_PlaylistManager() {
		// The name passed to super is used for the worker thread.
		super("Audio162585_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();		
	}

	/**
	 * Runs on the main thread when the intent is delivered, so CANCEL takes effect at once instead
	 * of waiting in the queue behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent  intent, int flags, int startId){
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.CANCEL".equals(action)) {				
				cancelled = true;
				
				if (playlistStore != null) {
					// The loader is cancelled by setting its state field directly, the expander
					// through cancel().
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}			
				
				this.stopSelf();			
			}
		}
		
		// The CANCEL intent is still handed to super and queued, so it also reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		//not wise to cancel while saving
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {			
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {			
			playlistExpander.cancel();
		}		
    	
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time in arrival order, so load, expand and save never overlap
	 * and a SAVE queued after a LOAD sees the newly loaded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, one day; zero or a negative value turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked before the result: a cancelled service flag, loader
					// or expander gives CANCELLED_LOADING even if a playlist came back, and the
					// expander checked may be one left by an earlier EXPAND.
					final Playlist playlist = loadPlaylist(filename, maxAge);

					//notify any listeners that load has finished or failed
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);					
					} else {					
						// Null means stale, not found or failed; loadPlaylist has already set the
						// matching status, e.g. STALE, which goes out as the STATUS extra.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);								
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver calling getPlaylist gets the
							// new playlist; the broadcast itself carries only the filename.
							currentPlaylist = playlist;
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);				
						}	
					}	
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the current playlist, so a LOAD or setPlaylist must come
				// first; with none, ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist nonExpanded = currentPlaylist;
				
				if (nonExpanded != null) {				
					final String playlistId = nonExpanded.id;
					final int resourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int nameResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAfterFilename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a
					// missing filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(saveAfterFilename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					final Playlist playlist;
					// This snapshot picks the reporting path below, so a cancel arriving during
					// expansion is reported through the expander's state instead.
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nonExpanded.id);
					} else {
						if (nonExpanded != null) {
							final Resources res = this.getResources();

							if (res != null) {
								
								// Stored in the field before expanding so onStartCommand and
								// onDestroy can cancel it from the main thread.
								playlistExpander = new Playlist.PlaylistExpander(nonExpanded.id, nonExpanded.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									playlistExpander.cancel();
								}

								if (playlistExpander == null) {
									playlist = null;
								} else {
									
									final String[] files = res.getStringArray(resourceId);
									final String[] titles = res.getStringArray(nameResourceId);
									final String[] descriptions = res.getStringArray(descriptionResourceId);
									final String[] trackTypes = res.getStringArray(trackTypesResourceId);
									
									// Author and image are copied from the loaded playlist; id and
									// title come through the constructor.
									playlistExpander.author = nonExpanded.author;
									playlistExpander.image = nonExpanded.image;
									
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							} else {
								playlist = null;
							}	
						} else {
							playlist = null;
						}
					}
									
					//notify any listeners that expand has finished or failed
					if (cancelledBefore) {
						// Already reported when the expand was skipped.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {				
						// Checked before the null test, so a cancelled expansion reports
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);								
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							
							final Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so receivers
							// calling getPlaylist see the expanded one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
							
							if (saveAfter) {
								// Runs after the EXPANDED broadcast on the same thread, so status
								// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, saveAfterFilename);
							}
							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current, whether loaded, expanded or set through setPlaylist;
				// savePlaylist rejects a null playlist or filename.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.CANCEL".equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a Playlist from a file.
	 * 
	 * @param filename The file containing the playlist.
	 * @param maxAgeMillisecs If the file is older than this then the playlist is treated as stale and not returned.  Pass in zero or a negative value to allow stale files.
	 * @return A Playlist, null if unable to find or load the playlist, or if it was stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		 Playlist playlist = null;

		 // Stored in the field so a CANCEL arriving mid-load can mark it cancelled.
		 playlistStore = new Playlist.PlaylistLoader();
				  
		 if (playlistStore != null) {
			try {
				// Taken before loading so load time is not added to the age; e.g. now 1,000,000
				// and file timestamp 900,000 give age 100,000, well within one day, so the
				// playlist is FRESH.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				 	 
				// A cancelled load sets no status here and leaves LOADING; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
					final long age = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {//less than 0 means that the date of the file is in the future, which could be true if device date is not set correctly
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		 }
		 
		 return playlist;
	}
	
	/**
	 * Null until a load, expand or setPlaylist has stored a playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a playlist and a non-empty filename; invalid input and an IOException
	 * both fall through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared field like a loader used for loading, but onDestroy skips
			// cancelling it while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);					
					sendBroadcast(broadcast);
					
					// Returning here skips the error reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * commit writes synchronously on the worker thread, so once this returns getStatus in any
	 * component reads the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) {
				 editor.putString("STATUS", newStatus.name());
				 editor.commit();
			 }
		}	
	}
	
	/**
	 * Reads the persisted value, so it works without a running service; it returns UNKNOWN only if
	 * no status was ever stored, otherwise the last one written, even by an earlier run.
	 */
	static  PlaylistStatus getStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {			
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);		
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts here as well, so during an expansion isLoading, isSaving and
		// isExpanding all return true.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
}
