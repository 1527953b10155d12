/*
 * Runs queued requests to load, expand or save the playlist that the rest of the app reads through
 * a shared static field. Each request arrives as an intent action on the service's worker thread
 * and is reported by a broadcast: loaded, expanded, saved, not loaded or error. Every step records
 * a PlaylistStatus both in memory and in shared preferences, so the static helpers can check
 * progress from any context. A cancel intent is caught in onStartCommand on the main thread,
 * before it reaches the queue. There it flags the running loader and expander so that the worker
 * sees the cancel when its current step ends.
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
 * As an IntentService it runs one intent at a time on a single worker thread. Callers read results
 * through getCurrentPlaylist and the static status checks.
 */
public class Audio163059_PlaylistManager extends IntentService {
	private static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREF_FILE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so one playlist is shared by every instance and by callers outside the service.
	 * Loading and expanding replace it only after success; a failed or cancelled request leaves
	 * the old value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status that setStatus also writes to preferences. Broadcasts put its
	 * name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these and onStartCommand reads them on the main
	 * thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent in onStartCommand; it is checked between the steps of load and
	 * expand requests.
	 */
	private volatile boolean cancelled;

	public Audio163059_PlaylistManager() {
		super("Audio163059_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded and is fresh. On a cancelled load without an exception,
	 * the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long currentMillis;
		long millis;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				currentMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					millis = currentMillis - this.loader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. With a limit of
					// 86400000, a file stamped 1000 ms ago is fresh. One stamped later than now
					// (millis < 0) or over a day old is STALE and gives no playlist.
					if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!this.loader.isCancelled()) {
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
	 * Reads the value that setStatus committed, so it works from any context and gives UNKNOWN if
	 * no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		String status;
		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		prefs = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Values are stored with name(), so valueOf maps them back to the same constant.
			ret = PlaylistStatus.valueOf(status);
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Writes the playlist to the file named, then broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty name, or an IOException sets ERROR_SAVING and sends an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		// error checking
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The playlist is wrapped in a loader, which does the actual writing and is kept in the
		// loader field so onDestroy and onStartCommand can reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast event
				intent = new Intent();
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
	
	/**
	 * Uses commit rather than apply, so the status is on disk before the next step runs and a
	 * static getStatus call made right after sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		
		this.status = newStatus;
		
		prefs = getSharedPreferences(SHARED_PREF_FILE, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, plus the filename or playlist id when given, so receivers can
	 * tell which request failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		// broadcast event
		intent = new Intent();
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

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding counts as loading, and isSaving also counts it, because an expand request may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone. Otherwise a loader still loading
		// or saving is marked CANCELLED so it stops.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent in turn. Any action other than load, expand
	 * and save does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String action;
		String filename;
		long maxAgeMillis;
		Intent broadcastIntent;
		Resources resources;
		String basePath;
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// get file name of playlist to load
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// get maximum age of playlist (default one day)
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load playlist
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel signal wins, even when loadPlaylist returned a playlist. That
					// includes the cancelled flag and a cancelled expander left over from an
					// earlier request.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast event
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast intent
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist is copied into a local because the static field can be replaced
				// from outside while this request runs.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// store playlist id so we can reference it wherever we return
					basePath = playlistToExpand.id;

					// get resources required for expanding playlist
					filesResourceId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// get file name expanded playlist should be saved to, and
					// whether it should be saved
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag is still read; if it is
					// true, savePlaylist then fails with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received before expanding starts ends the request here with
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// expand playlist
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.title);
							if (this.cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								// convert resources into string arrays
								files = resources
										.getStringArray(filesResourceId);
								titles = resources
										.getStringArray(titlesResourceId);
								descriptions = resources
										.getStringArray(descriptionsResourceId);
								trackTypes = resources
										.getStringArray(trackTypesResourceId);

								// expand playlist
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								// Builds a new playlist from the current playlist's id, title,
								// author and description, plus the four resource string arrays.
								playlist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();

							}
						}
					}

					// A cancel during expansion is reported with the original playlist id kept in
					// basePath, and the current playlist is kept as it was.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePath);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// broadcast event
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// save expanded playlist if requested
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast, so receivers get
							// the new playlist first, and the status then goes on to SAVING and
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save goes through the shared current playlist, so a null playlist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, the cancel is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander while the worker is still busy with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stops the service so that onDestroy also cancels any loader or expander still
			// running.
			this.stopSelf();
		}
		// Every intent, cancel included, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
