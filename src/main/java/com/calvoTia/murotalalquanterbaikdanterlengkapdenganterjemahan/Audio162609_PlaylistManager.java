/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. Load and expand replace the static currentPlaylist, and
 * save writes whatever it holds, so expand and save depend on an earlier load or
 * setCurrentPlaylist call. Each step's status is kept in a field and also written to private
 * shared preferences, where readStatus and the isLoading, isSaving and isExpanding helpers read it
 * from other components. Cancel requests are caught in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander while the worker is still busy.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding, and saving playlists.
 */

public class Audio162609_PlaylistManager extends IntentService {

	public Audio162609_PlaylistManager() {
		// The name given to the superclass names the worker thread that runs onHandleIntent.
		super("Audio162609_PlaylistManager");
	}

	/**
	 * Gets the current in-memory playlist.
	 * @return the current playlist or null if there isn't one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current in-memory playlist.
	 * @param playlist the new current playlist; may be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename the name of the file to load.
	 * @param maxAgeMillis the maximum age in milliseconds before the file is considered stale.
	 * If maxAgeMillis > 0 and the saved playlist has not been written to for longer than
	 * maxAgeMillis, then the status will be set to PlaylistStatus.STALE and no playlist
	 * will be returned. If this parameter is <= 0 then this check will not be done at all.
	 * @return a new Playlist loaded from the file, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A cancelled read returns null without setting a status, so the status stays LOADING.
		Playlist newPlaylist = null;
		// A fresh loader is created for each load and published in the volatile field so that
		// onStartCommand and onDestroy can mark it cancelled from the main thread.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long startMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Age is measured from when loading started. With maxAgeMillis 86400000 and a
					// file written 90000000 ms before the start, delta exceeds the limit and the
					// status becomes STALE. A negative delta, meaning a timestamp after the start,
					// is also treated as stale.
					long deltaMillis = startMillis - playlistStore.timestamp;
					if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				// no saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load playlist from saved file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
	                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation may have been recorded by the flag or by the loader's own
					// state, so all of these are checked before the result is used.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
	                 || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
	                    if (newPlaylist != null) {
	                        Intent loaded = new Intent();
	                        loaded.setAction(
							  BROADCAST_PLAYLIST_LOADED);
	                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The shared playlist is replaced before the broadcast goes out, so
	                        // receivers calling getCurrentPlaylist see the new one.
	                        currentPlaylist = newPlaylist;
	                        loaded.putExtra(
							  EXTRA_FILENAME, filename);
	                        sendBroadcast(loaded);
	                    }
	                } else {
	                    // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
	                    Intent errLoad = new Intent();
	                    errLoad.setAction(
						  BROADCAST_PLAYLIST_NOT_LOADED);
	                    errLoad.addCategory(Intent.CATEGORY_DEFAULT);
	                    errLoad.putExtra(
						  EXTRA_STATUS, status.name());
	                    errLoad.putExtra(
						  EXTRA_FILENAME, filename);
	                    sendBroadcast(errLoad);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	            }
			} else if (ACTION_EXPAND.equals(action)) {
				// expand base playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current in-memory playlist. Without one, the
				// request fails with ERROR_EXPANDING and an error broadcast that carries no
				// filename or id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					Playlist newPlaylist = null;
					String basePlaylistId = basePlaylist.id;
					// All four resource ids must be supplied, since 0 is never a valid resource id
					// and getStringArray throws Resources.NotFoundException for an id it cannot
					// find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save =
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
		            } else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(
									basePlaylist.id,
									basePlaylist.title);
							// A cancel that came in after the flag check above but before this
							// assignment found no expander to cancel, so it is applied here.
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] trackTypes = res.getStringArray(trackTypeIdsResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.category = basePlaylist.category;
								playlistExpander.image = basePlaylist.image;
								// The four arrays are passed in the same order as their extras.
								// The new playlist keeps the base playlist's id, title,
								// description, author, category and image.
								newPlaylist =
									playlistExpander.expand(files, titles, descrs, trackTypes).build();
						    }						
						}
					}
		            // Cancellation is checked before the result so that a cancelled expansion is
		            // never broadcast as expanded.
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (newPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
	                    if (newPlaylist != null) {
	                        Intent expanded = new Intent();
	                        expanded.setAction(
							  BROADCAST_PLAYLIST_EXPANDED);
	                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = newPlaylist;
	                        expanded.putExtra(
							  EXTRA_PLAYLIST_ID,
							  newPlaylist.id);
	                        sendBroadcast(expanded);
	                    }
	                    // The save runs only after the EXPANDED broadcast, so the status moves on
	                    // to SAVING and then SAVED or ERROR_SAVING.
	                    if (save) {
		                    savePlaylist(newPlaylist, filename);
		                }
		            } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// write in-memory playlist to file
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If there is none, or no filename, the
				// request ends as ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued. That lets a cancel reach a load or
	 * expand already running on the worker. The cancel intent is still passed to super and queued,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel handling
        if (intent != null) {
            String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // shut down any pending operations
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching the
	 * file. An IOException during the save is reported the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(
						BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(
						EXTRA_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is written with commit, which is synchronous, so another component that calls
	 * readStatus afterwards sees the new value. Every status change goes through this method.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
			getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager",
				MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

	/**
	 * Returns UNKNOWN until the service has stored a status in this preferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager",
				MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            readStatus =
                PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

	/**
	 * The current status is always included. The filename and playlist id are added only when they
	 * are non-null, so a receiver must handle either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/** True if this service is currently running an expand and false otherwise. */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the status stored in preferences, so it works from any component with a
		// context, not only inside the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** True if this service is currently running a load or an expand and false otherwise. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// An expansion also counts as loading here.
		return currentStatus == PlaylistStatus.LOADING
		 || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/** True if this service is currently running a save or an expand and false otherwise. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// An expansion also counts as saving here, even when no save follows it.
		return currentStatus == PlaylistStatus.SAVING
		 || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Action strings choose the branch in onHandleIntent. ACTION_CANCEL is handled in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT. Receivers match on these action strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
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

	/**
	 * 24 × 60 × 60 × 1000 = 86400000, the maximum age used when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/* 1 day */

	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
	 * it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent, and checked by load and expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is shared by every instance of the service and by callers in the
	 * same process.
	 */
	private static Playlist currentPlaylist;
}
