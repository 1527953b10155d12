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
 * This handles loading, expanding and saving of playlists on the
 * worker thread of the service.  Each private method is non-static,
 * as the code runs from a class object maintained by Android.
 *
 */
public class Audio162561_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist without one. It stays null until a load or expand succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;   // the current Playlist
	// These are volatile in order to ensure that each thread
	// will always get the most recent copy
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelRequested;                      // another thread has requested a cancel
	/**
	 * The last value passed to setStatus. The static getters read the copy in the shared
	 * preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Name of this service
	protected static final String SERVICE_NAME = "Audio162561_PlaylistManager";
	protected static final String PACKAGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan";
	// Name of the shared preferences and prefix of the actions
	protected static final String MANAGER_NAME = PACKAGE + ".Audio162561.PlaylistManager";
	// Default maximum age of a loaded playlist
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	// Broadcast Action
	public static final String     ACTION_BROADCAST = MANAGER_NAME + ".broadcast";
	public static final String     ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
	public static final String     ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String     ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
	public static final String     ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String     ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";

	// Intent Actions
	protected static final String     ACTION_PRE = MANAGER_NAME + ".action.";
	public static final String     ACTION_LOAD = ACTION_PRE + "LOAD";
	public static final String     ACTION_EXPAND = ACTION_PRE + "EXPAND";
	public static final String     ACTION_SAVE = ACTION_PRE + "SAVE";
	public static final String     ACTION_CANCEL = ACTION_PRE + "CANCEL";

	// Intent Extras keys
	protected static final String  EXTRA_PRE = PACKAGE + ".PlaylistManager.extra.";
	public static final String     EXTRA_STATUS = EXTRA_PRE + "STATUS";
	public static final String     EXTRA_FILENAME = EXTRA_PRE + "FILENAME";
	public static final String     EXTRA_PLAYLIST_ID = EXTRA_PRE + "PLAYLIST_ID";
	/**
	 * A long in milliseconds. When absent it defaults to one day, and 0 or less skips the age
	 * test.
	 */
	public static final String     EXTRA_MAX_AGE_MILLISECS = EXTRA_PRE + "MAX_AGE_MILLISECS";
	/**
	 * These four extras must each be a string-array resource id. They default to 0 when absent.
	 */
	public static final String     EXTRA_FILES_RES_ID = EXTRA_PRE + "FILES_RES_ID";
	public static final String     EXTRA_TITLES_RES_ID = EXTRA_PRE + "TITLES_RES_ID";
	public static final String     EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "DESCRIPTIONS_RES_ID";
	public static final String     EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "TRACK_TYPES_RES_ID";
	public static final String     EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "SAVE_AFTER_EXPANDING";

	public Audio162561_PlaylistManager() {
		super(SERVICE_NAME);
	}

	/**
	 * Get the current active playlist.
	 *
	 * @return the current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Getter for our Status enum
	 *
	 * @return the status stored in the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet. A stored value must be the exact name of
		// an enum constant for valueOf to accept it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Set the current active playlist
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is doing a save is left running. Only a loading loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Carry out tasks requested for the playlists.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// get the parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 * 60 * 60 * 1000, which is one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				Playlist playlist = null;

				// A missing or empty name reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// If we were cancelled, set status and stop
					if ((cancelRequested ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))) {
						// Cancellation wins over a finished load: the result is dropped and the
						// current playlist is left as it was.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Broadcast it
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, and it goes out in EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on the current playlist. Without one it reports ERROR_EXPANDING
				// with no id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist curPlaylist = getCurrentPlaylist();
				if (curPlaylist != null) {
					String playlistId = curPlaylist.id;
					// Retrieve the parameters passed with the intent
					int playlist_files_id = 0, playlist_titles_id = 0,
							playlist_descriptions_id = 0, playlist_track_types_id = 0;
					Playlist expandedPlaylist = null;
					playlist_files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlist_titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					playlist_descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlist_track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// If we were cancelled, skip the expand; the cancel is reported below
					if (cancelRequested) {
					} else {
						// Expand the playlist
						if (curPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
								if (cancelRequested) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if (expander != null) {
									String[] filesArray = resources.getStringArray(playlist_files_id);
									String[] titlesArray = resources.getStringArray(playlist_titles_id);
									String[] descriptionsArray = resources.getStringArray(playlist_descriptions_id);
									String[] trackTypesArray = resources.getStringArray(playlist_track_types_id);
									// Copied so the expanded playlist keeps the source's author,
									// info, description and image.
									expander.author = curPlaylist.author;
									expander.info = curPlaylist.info;
									expander.description = curPlaylist.description;
									expander.image = curPlaylist.image;
									expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// If we were cancelled, set status and stop
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						// Checked after build, so a cancel that arrives during the expand discards
						// the built playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast it
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Same order as the load: the playlist is stored before the broadcast
							// goes out.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Save it, if needed
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the broadcast. It moves the
							// status to SAVING, then to SAVED or ERROR_SAVING.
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handle cancel messages
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Stop loader and expander, if possible
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches a task the worker is already running.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from a file
	 *
	 * @param filename		The file to load
	 * @param maxAgeMilliSecs	The maximum number of milliseconds for age of the file
	 *							(0 or less means no age test).
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// The field is replaced on every call so that onDestroy and cancel act on the loader in
		// use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with the one-day default, a file saved 25 hours ago has age
					// 90000000 > 86400000, so it is STALE. A timestamp in the future (age < 0) is
					// also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Save a playlist to a file
	 *
	 * @param playlist		The playlist to save
	 * @param filename	The file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast it
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Leaving here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Set the status in the shared preferences
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus sees the new value at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/** Broadcast a message error
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast it
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the extra carries the outcome just
		// recorded.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
