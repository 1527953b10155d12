/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast Intent. The loaded or expanded playlist is kept
 * in a static field that other code reads and writes through static accessors. Each step's
 * progress is written to a private SharedPreferences file, so static helpers can query it without
 * a service instance. A CANCEL request is caught in onStartCommand on the main thread. That sets
 * volatile flags which the running load or expansion checks, then stops the service.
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
 * IntentService responsible for loading a saved playlist from internal storage and saving playlists to internal
 * storage.
 */
public class Audio163046_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
	 * successful load or expansion replaces it before its broadcast goes out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the loader of the most recent load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL request in onStartCommand; the load and expand paths check it between
	 * steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Class constructor.
	 */
	public Audio163046_PlaylistManager() {
		
		// Name is used for debugging only.
		super("Audio163046_PlaylistManager");
	}

	/**
	 * Returns the service's current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from internal storage.
	 * @param filename the filename of the playlist to be loaded
	 * @param maxAgeMillis the maximum age of the playlist in milliseconds. If the playlist exceeds this age, function returns null. If not positive, the age of the playlist is not checked.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader ends cancelled without throwing, null is returned and the status
				// is left as the caller set it; a failed loader sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				
					// Example with the default one-day limit of 86400000 ms: a file stamped 25
					// hours before loadTime gives an age of 90000000, which is too old, so the
					// status is STALE and null is returned. A timestamp later than loadTime gives
					// a negative age and is also treated as stale.
					long age = loadTime - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error, so callers
				// can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant; without a stored value the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist in this Service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
    
	
	/**
	 * Saves the current playlist to internal storage.
	 * @param playlist the playlist to be saved. If null, an error is broadcast.
	 * @param filename the filename the playlist is to be saved as. If null or empty, an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING, as
		// does an IOException from save below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent return_intent = new Intent();
				return_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_SAVED");
				return_intent.addCategory(Intent.CATEGORY_DEFAULT);
				return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(return_intent);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the persisted copy together. commit writes synchronously, so a static
	 * reader such as readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	
	private void broadcastError(String filename, String playlistId) {
		Intent return_intent = new Intent();
		// The filename and playlist id extras are added only when they are non-null, so receivers
		// must handle either one being absent.
		return_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.ERROR");
		return_intent.addCategory(Intent.CATEGORY_DEFAULT);
		return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(return_intent);
	}

	/**
	 * These helpers read the persisted status, so they only reflect the last setStatus call,
	 * including a value left over from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Override of Service's onCreate method, that is invoked on the service instance
	 * the first time the service is started.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	/**
	 * Override of Service's onDestroy method, that is invoked before destroying the service instance.
	 */
	@Override
	public void onDestroy() {
		
		// While a save is in progress the loader is left alone. Any running or pending expansion
		// is still cancelled.
		if (status != PlaylistStatus.SAVING) {

			/* Cancel loading or expansion because this service might be destroyed partway through. A running
			 * save is left alone. */
			
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Override of Service's onHandleIntent method,
	 * that is invoked in a background thread with the
	 * Intent received via startService.
	 */
    @Override
    protected void onHandleIntent(Intent ui_intent) {

    	if (ui_intent != null) {
	    	final String action = ui_intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.LOAD".equals(action)) {
				// Setting LOADING first makes isLoadingOrExpanding report true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = ui_intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, that is 24 hours; a value of zero or less
				// disables the age check in loadPlaylist.
				long maxAgeMillis = ui_intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen through the flag, the loader or the expander overrides
					// whatever status loadPlaylist set, and leads to CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent return_intent = new Intent();
								return_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_LOADED");
								return_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getCurrentPlaylist gets the new one.
								currentPlaylist = playlist;
								return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(return_intent);
							}
						} else {
							Intent return_intent = new Intent();
							return_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							return_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(return_intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist already held by the service, so a LOAD or
				// setCurrentPlaylist must come first. Otherwise the request ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = ui_intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = ui_intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = ui_intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = ui_intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean save = false;
					String filename = ui_intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename passes this test: "".equals(null) is false, so save can be
					// true. savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename) && ui_intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.folder = playlist.folder;
								// The four arrays come from the intent's resource ids; their
								// contents are combined by the expander and built into a new
								// playlist.
								expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The order of these checks matters. An early cancel has already set
					// CANCELLED_EXPANDING and sent its error broadcast, so it must not be reported
					// a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already broadcast above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent return_intent = new Intent();
							return_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							return_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							return_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(return_intent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast. The status
						// therefore moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.SAVE".equals(action)) {
				// The status becomes SAVING before savePlaylist checks its arguments, so
				// isSavingOrExpanding is true for the whole request.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, ui_intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	/**
	 * This runs on the main thread as each request arrives, before the request is queued. That
	 * lets a CANCEL reach a load or expansion that is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent ui_intent, int flags, int startId) {
		
    	if (ui_intent != null) {
			final String action = ui_intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy and its own cancellation of
				// the loader and expander.
				stopSelf();
			}
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(ui_intent, flags, startId);
	}
}
