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
 * Performs file I/O and expands playlists in a background thread.
 * <p>
 * The following intent actions are handled:
 *   {@link #ACTION_LOAD}
 *   {@link #ACTION_EXPAND}
 *   {@link #ACTION_SAVE}
 *   {@link #ACTION_CANCEL}
 */
public class Audio162590_PlaylistManager extends IntentService {
	
	/** Base of the action, broadcast and preferences names. */
	static final String PACKAGE_NAME =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager";
	
	/** Base of the extra field keys. */
	static final String EXTRA_PREFIX =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager";
	
	/**
	 * Broadcast intent action indicating that the manager has loaded a playlist
	 * from a serialised file. The source filename can be found in the
	 * intent's {@link #EXTRA_FILENAME} field.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast intent action indicating that the manager could not load
	 * a playlist from a serialised file. The status can be found in the
	 * intent's {@link #EXTRA_STATUS} extra field, and the source
	 * filename can be found in the {@link #EXTRA_FILENAME} field.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
		
	/**
	 * Broadcast intent action indicating that the manager finished expanding
	 * a playlist. The playlist ID can be found in the intent's
	 * {@link #EXTRA_PLAYLIST_ID} extra field.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent action indicating that the manager finished saving
	 * a playlist to a file. The destination filename can be found in the
	 * intent's {@link #EXTRA_FILENAME} field.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast intent action indicating that an unrecoverable error
	 * occurred. The type of error can be found in the intent's
	 * {@link #EXTRA_STATUS} extra field, and the source filename or
	 * playlist ID, if known, can be found in the {@link #EXTRA_FILENAME}
	 * and {@link #EXTRA_PLAYLIST_ID} fields.
	 */
	public static final String BROADCAST_ERROR =
			PACKAGE_NAME + ".broadcast.ERROR";
	
	/**
	 * Intent action: load a playlist from a file. For this intent action,
	 * supply a non-empty {@link #EXTRA_FILENAME} extra field.
	 * The loaded playlist will be returned only if its age (in milliseconds)
	 * is no greater than the value of the {@link #EXTRA_MAX_AGE_MILLISECS}
	 * field (one day if not supplied; a value of zero or less disables the check).
	 */
	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	
	/**
	 * Intent action: expand the current playlist. For this intent action,
	 * supply {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}
	 * fields that refer to string array resources. If
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} is true and {@link #EXTRA_FILENAME}
	 * is not empty, the expanded playlist is saved to {@link #EXTRA_FILENAME}
	 * once the expansion operation has successfully completed.
	 */
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

	/**
	 * Intent action: save the current playlist to a file. For this intent
	 * action, supply a non-empty {@link #EXTRA_FILENAME} field.
	 */
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	
	/**
	 * Intent action: cancel the current loading/expansion/saving operation.
	 */
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	/** Key for the playlist ID extra field. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/** Key for the file names array resource ID extra field. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	/** Key for the titles array resource ID extra field. */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";	
	/** Key for the descriptions array resource ID extra field. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";	
	/** Key for the track types array resource ID extra field. */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";	
	/** Key for the file name extra field. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Boolean extra, false when absent. An empty filename turns it off. A missing filename does
     * not, and savePlaylist then rejects the null name with ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Long extra. When absent, the age limit is one day (86,400,000 ms). Zero or a negative value
	 * disables the age check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Holds a PlaylistStatus constant name, so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	// Name of the shared preferences file that the current playlist status is saved to
	private static final String PREFERENCES_FILE = PACKAGE_NAME;
	/**
	 * The stored value is an enum constant name, which readStatus converts back with valueOf.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance for as long as the process lives. The
	 * worker writes it before sending the LOADED and EXPANDED broadcasts.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand. The worker checks it between steps.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value last persisted by setStatus. broadcastError reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.
	 */
	public Audio162590_PlaylistManager() {
		// The parameter is only used to name the worker thread
		super("Audio162590_PlaylistManager");
	}

	/**
	 * Attempts to load a playlist from the given file.
	 * 
	 * @param filename Name of the file containing the serialized data.
	 * @param maxAgeMillis Loaded playlist is returned iff it is not older
	 *     than this value (in milliseconds), or if this value is not positive.
	 * @return Loaded playlist, or {@code null} on failure.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// Stays null on cancel, stale file, exception, or a serializer failure that does not
		// throw. On cancel the status is left at LOADING.
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist
				long nowMillis = System.currentTimeMillis();
				// nowMillis is taken before loading, so the age is measured from the start of the
				// load.
				loader.load(this, filename);

				// Did the user abort the operation?
				if (!loader.isCancelled()) {
					// NO: Check the age of the file unless loading failed
					if (!loader.hasFailed()) {
						// For example, now = 100,000,000 and timestamp = 20,000,000 give an age of
						// 80,000,000. That is within the 86,400,000 default, so the playlist is
						// FRESH.
						long ageMillis = nowMillis - loader.timestamp;
						// A negative age (a timestamp in the future) counts as STALE unless the
						// check is disabled.
						if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
							// Age check passed
							loaded = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							// Age check failed
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Could not find playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Something went wrong loading the playlist
				ioe.printStackTrace();
				// No broadcast is sent here. The caller reports this status in
				// BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Reads the current playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Read the current status from the PlaylistManager preferences file
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads what setStatus persisted, so it reflects the last run even after the service has
		// stopped.
		SharedPreferences s = contextWrapper.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		if (s != null && s.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(s.getString(PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		// Sends no broadcast and does not touch the persisted status.
		currentPlaylist = loadedPlaylist;
	}
	
	/**
	 * Attempts to save the given playlist to the given file.
	 * 
	 * @param playlistToSave The playlist to save.
	 * @param filename Name of the file containing the serialized data.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this serializer running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel from onStartCommand targets this save.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				// Save the playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send a broadcast intent with the result
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException ioe) {
				// Something went wrong saving the playlist
				ioe.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the current status variable and saves its new value
	 * to shared preferences storage.
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so other components calling readStatus see the new value
		// once this returns.
		SharedPreferences s = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			if (e != null) {
				e.putString(PREFERENCE_STATUS, newStatus.name());
				e.commit();
			}
		}
	}
	
	/** 
	 * Broadcasts a generic error event.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast intent with the result
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set the status first, because its current name is what gets reported.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Based on the persisted status. If the process dies mid-operation, EXPANDING stays stored
	 * until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel whatever operation was in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// A save in progress is not interrupted here. Only a non-saving serializer run is
			// marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename, so isLoadingOrExpanding is true right away.
				setStatus(PlaylistStatus.LOADING);

				// Extract the filename and the maximum file age from the intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);

					// Did the user cancel the operation?
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						// Send a broadcast intent with the result of the load operation,
						// but only if it was not cancelled
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No file name specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before the null check, so isExpanding is true for the whole operation.
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so setCurrentPlaylist cannot change which
				// playlist this run expands.
				final Playlist compactedPlaylist = currentPlaylist;
				if (compactedPlaylist != null) {
					final String playlistIdentifier = compactedPlaylist.id;
					
					// A missing extra yields 0. Resources.getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// First, check if user has cancelled the operation
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactedPlaylist.id);
						return;
					} else if (compactedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									compactedPlaylist.id, compactedPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String[] reciters = resources.getStringArray(filesResId);
								String[] quranTitles = resources.getStringArray(titlesResId);
								String[] quranDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.expand(reciters, quranTitles,
										quranDescriptions, trackTypes).build();
							}
						}
					} 
					
					// If expansion was cancelled, do not save anything to file
					if (expander != null && expander.isCancelled()) {
						// A cancelled expansion is neither broadcast as expanded nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentifier);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Expansion was successful
						if (expandedPlaylist != null) {
							// Send a broadcast intent with the result
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// If requested, save the expanded playlist to disk
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The SAVING/SAVED or ERROR_SAVING
							// status then replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdentifier);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again if its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled on the main thread, because onHandleIntent processes intents one at a time
			// and would only see the cancel after the current operation finished.
			if (ACTION_CANCEL.equals(action)) {
				// Set "cancelled" flag
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued. onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
