/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent choosing the work by the intent's action. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers such as isLoading can read
 * it from any context without the service instance. A loaded or expanded playlist goes into a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist. Results go
 * out as broadcasts carrying the filename, status or playlist id. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander of work already
 * running.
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

// A background service that performs the playlist tasks (loading, expanding
// and saving), especially file i/o, which must not be done on the UI thread.
public class Audio163080_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; an EXPAND request works only on what a prior
	 * LOAD or setCurrentPlaylist left here.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Names the shared preferences file that holds the "STATUS" key.
	 */
	static final String PREF_VAR_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the running operation and cancel
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * In-memory copy of the last status set; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//-----------------------------------------------------------------
	public Audio163080_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio163080_PlaylistManager");
	}

	//-----------------------------------------------------------------
	// Get the playlist currently held by the service (may be null).
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//-----------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxCacheAge) {
		Playlist loadedPlaylist = null;
		// Assigned to the field before loading so a CANCEL arriving meanwhile can mark it
		// cancelled.
		fileStore = new Playlist.PlaylistLoader();
		if(fileStore != null) {
			try {
				// Taken before the load, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled load that did not fail sets no status here; onHandleIntent detects
				// it through isCancelled.
				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					if((maxCacheAge <= 0) || (age >= 0 && age <= maxCacheAge)) {
						loadedPlaylist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	//-----------------------------------------------------------------
	// Get the [status] stored the last time the service was called.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_VAR_FILENAME, Context.MODE_PRIVATE);
		if(pref != null) {
			if(pref.contains("STATUS")) {
				// The stored value is the enum constant's name, written by setStatus, and valueOf
				// turns it back.
				readStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	//-----------------------------------------------------------------
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	//-----------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if(fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(localIntent);
				// Only a successful save returns here; an IOException falls through to the error
				// path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//-----------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status for its extra.
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences(PREF_VAR_FILENAME, Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if(ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				ed.commit();
			}
		}
	}

	//-----------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(localIntent);
	}

	//-----------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		// True only for EXPANDING, read from stored preferences.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//-----------------------------------------------------------------
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//-----------------------------------------------------------------
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//-----------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	}

	//-----------------------------------------------------------------
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is cancelled by setting
		// its state directly.
		if((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning()))	{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	//-----------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent is ignored.
		if(workIntent != null) {
			String action = workIntent.getAction();

			// Load the playlist specified by filename
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Default cache age is 24 hrs (86,400,000 milliseconds)
				long maxCacheAge = workIntent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist updatedPlaylist = loadPlaylist(filename, maxCacheAge);
					// Cancellation is checked first, so a playlist loaded just before the cancel
					// is discarded.
					if(cancelRequested
						|| (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						// Cancellation detected
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null here covers STALE, NOT_FOUND and ERROR_LOADING; the NOT_LOADED
						// broadcast carries the status so receivers can tell them apart.
						if(updatedPlaylist != null) {
							// Save the loaded playlist to [currentPlaylist] and
							// broadcast a PLAYLIST_LOADED event the client can
							// listen for
							if(updatedPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load, and
								// before the broadcast, so receivers calling getCurrentPlaylist
								// see the new one.
								currentPlaylist = updatedPlaylist;
								localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(localIntent);
							}
						} else {
							// No playlist to load, broadcast a PLAYLIST_NOT_LOADED
							// event the client can listen for
							Intent localIntent = new Intent();
							localIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(localIntent);
						}
					}
				} else {
					// Alert the client there's an error condition
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Expand a "minimal" playlist loaded from a playlist file
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the static field, so a concurrent setCurrentPlaylist
				// does not change this run.
				Playlist oldPlaylist = Audio163080_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if(oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// Resource IDs of the string arrays holding the file URLs,
					// titles, descriptions and track types
					int fileURLsResId = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Saving needs both the SAVE_AFTER_EXPANDING extra and a filename other than
					// "". A missing (null) filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveFile = !"".equals(filename)
						&& workIntent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so an early cancel costs nothing.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if(oldPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (cancelRequested) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if(expander != null) {
									// All four ids must name string arrays; getStringArray throws
									// Resources.NotFoundException otherwise, and nothing here
									// catches it.
									String urls[] = res.getStringArray(fileURLsResId);
									String titles[] = res.getStringArray(titlesResId);
									String descriptions[] = res.getStringArray(descriptionsResId);
									String trackTypes[] = res.getStringArray(trackTypesResId);
									// Copies the metadata that the expander's constructor does not
									// take.
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.category = oldPlaylist.category;
									expander.version = oldPlaylist.version;
									expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a cancel that reached the expander during expand; the earlier
					// cancelRequested check only covers the time before it existed.
					if((expander != null) && expander.isCancelled()) {
						// Cancellation detected
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers see the expanded playlist
								// through getCurrentPlaylist.
								currentPlaylist = expandedPlaylist;
								localIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(localIntent);
							}
							// Runs after the EXPANDED broadcast, moving the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							if(saveFile) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Alert the client there's an error condition
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// Alert the client there's an error condition
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Expanding needs a current playlist, so there is no id to report.
					broadcastError(null, null);
				}
			}

			// Save the current playlist
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves the static playlist; a null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}

			// Cancellation is handled in onStartCommand()
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL still reaches the queue through super.onStartCommand and does nothing
				// once it gets here.
				return;
			}
		}
	}

	//-----------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy, so a cancel takes effect at
		// once instead of waiting behind queued work.
		if(intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if(fileStore != null) {
				// Shut down the loading operation now
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				// Shut down the playlist-expansion operation now
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		// Every intent, CANCEL included, is passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
