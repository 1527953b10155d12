/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent handles the LOAD, EXPAND and SAVE actions. A loaded or expanded
 * playlist goes into a static field that callers read through getPlaylist. Each status change goes
 * through setStatus, which stores it in a field and in shared preferences, so other components can
 * query it with getStatus and the is* helpers. Cancelling happens in onStartCommand, before the
 * intent is queued: it sets a flag and marks the current loader and expander cancelled.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163068_PlaylistManager extends IntentService {

	public Audio163068_PlaylistManager() {
		super("Audio163068_PlaylistManager");
	}

	/**
	 * The last value passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load and also for a save, so onStartCommand and onDestroy can reach
	 * whichever one is active.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by onStartCommand on ACTION_CANCEL and never cleared in this instance. Once it is
	 * set, a finished LOAD is reported as cancelled and an EXPAND stops before reading resources.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and ACTION_SAVE writes it out.
	 */
	private static Playlist currentPlaylist; // Cached playlist

	public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The same preferences file is read by getStatus, so callers outside the service see the
	 * status written by setStatus.
	 */
	static final String SHARED_PREFERENCES_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager";
	private static final String SP_PLAYLIST_STATUS = "STATUS";

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} 

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the constant whose
	 * name setStatus last stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SP_PLAYLIST_STATUS)) {
			String statusString = preferences.getString(SP_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusString);
		}
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean retVal = false;
		if (getStatus(wrapper) == PlaylistStatus.EXPANDING)
			retVal = true;
		return retVal;
	}

	/**
	 * EXPANDING also counts as loading here and in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(wrapper); 
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			retVal = true;
		return retVal;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			retVal = true;
		return retVal;
	}

	/**
	 * Returns a playlist only if it loads and is fresh, otherwise null. Stale, missing and
	 * unreadable files set STALE, NOT_FOUND or ERROR_LOADING, as does a failed load. A cancelled
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMiilisecs) {
		Playlist retVal = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before loading, so time spent reading the file is not added to
				// the playlist's age.
				long currMillis = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Age of the stored playlist. With the default max age of 86400000 and a file
					// stamped 90000000 ms ago, millis exceeds the limit and the result is STALE
					// with null returned. A negative age, meaning a timestamp in the future, is
					// also stale. A max age of 0 or less turns the check off.
					long millis = currMillis - loadTask.timestamp;
					// If the playlist is too old
					if (maxAgeMiilisecs > 0 && (millis < 0 || millis > maxAgeMiilisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						retVal = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	/**
	 * Empty or null input fails before any write and reports ERROR_SAVING. Otherwise the playlist
	 * is wrapped in a new loader and written to the file. SAVED is set before the broadcast, so
	 * receivers that query the status see the final value.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loadTask so onDestroy and a cancel can see it. onDestroy leaves it alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, then commits synchronously, so broadcastError and any later
	 * getStatus call see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SP_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status as the reason, so each caller sets the failure status before
	 * calling this.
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
		this.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted. The loader is cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so a later LOAD, EXPAND or SAVE waits
		// until the current one finishes.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age of 86400000 ms is 24 hours. A caller can pass 0 to accept
				// any age.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Results are reported only if neither the flag nor either task shows a
					// cancel. Otherwise CANCELLED_LOADING replaces whatever status loadPlaylist
					// set.
					if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) { //Not cancelled
						Intent bIntent; // broadcast intent
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								bIntent = new Intent();
								bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is updated before the broadcast, so a receiver calling
								// getPlaylist gets the new playlist.
								currentPlaylist = newPlaylist;
								bIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bIntent);
							}
						} else {
							bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so
							// receivers can tell why nothing loaded.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else { //Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename ends the load without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				boolean save = false;
				String originalPlaylistId = null;
				if (playlist != null) {
					originalPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING after the expansion
					// itself succeeds.
					save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null, titles = null, descriptions = null, trackTypes = null;
					// Checked before any resource arrays are read, so a cancel that arrives early
					// skips the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The result keeps the original id and name and copies description
							// and author. Tracks are added from the four resource
							// arrays.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expandTask.cancel();
							}
							if (expandTask != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.description = playlist.description;
								expandTask.author = playlist.author;
								newPlaylist = expandTask.expand(
										files, 
										titles, 
										descriptions, 
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is neither
					// cached nor saved, even if build returned a playlist.
					if (expandTask != null && expandTask.isCancelled()) { //Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							// The broadcast id is the expander's id, which was built from the
							// original playlist's id.
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(bIntent);
						}
						// The save runs only after the EXPANDED broadcast. The status then moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Reached when nothing was built and there was no cancel, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If nothing is cached, savePlaylist receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue. A cancel
		// therefore reaches a task that is already running, instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) 
					expandTask.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
