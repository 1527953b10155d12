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
 * Service to load and save playlist files in the background.
 * <p>
 * Commands:
 * <ul>
 * <li>{@value #ACTION_LOAD}</li>
 * <li>{@value #ACTION_EXPAND}</li>
 * <li>{@value #ACTION_SAVE}</li>
 * <li>{@value #ACTION_CANCEL}</li>
 * </ul>
 * </p>
 */
public class Audio163054_PlaylistManager extends IntentService {
	/**
	 * Start an async job to load a playlist.
	 * <p>Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_FILENAME} - required - Name of the file to load</li>
	 * <li>{@value #EXTRA_MAX_AGE_MILLISECS} - optional - Max age of the file in milliseconds (defaults to 24 hours)</li>
	 * </ul>
	 * </p>
	 */
	static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.LOAD";
	/**
	 * Start an async job to expand an existing playlist.
	 * <p>Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_FILES_RES_ID} - required - Files resource ID</li>
	 * <li>{@value #EXTRA_TITLES_RES_ID} - required - Titles resource ID</li>
	 * <li>{@value #EXTRA_DESCRIPTIONS_RES_ID} - required - Descriptions resource ID</li>
	 * <li>{@value #EXTRA_TRACK_TYPES_RES_ID} - required - Track types resource ID</li>
	 * <li>{@value #EXTRA_SAVE_AFTER_EXPANDING} - optional - Define if this playlist should be saved after expanding
	 * </ul>
	 * </p>
	 */
	static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.EXPAND";
	/**
	 * Start an async job to save the current playlist to a file.
	 * <p>Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_FILENAME} - required - Name of the file to save</li>
	 * </ul>
	 * </p>
	 */
	static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.SAVE";
	/**
	 * Cancel the current task.
	 * <p>Parameters:
	 * <ul>
	 * <li>None</li>
	 * </ul>
	 * </p>
	 */
	private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.CANCEL";
	/**
	 * Broadcasted when a playlist was loaded successfully. Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcasted when a playlist could not be loaded. Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_STATUS}</li>
	 * <li>{@value #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcasted when a playlist was successfully expanded. Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_PLAYLIST_ID}</li>
	 * </ul>
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcasted when a playlist was successfully saved. Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcasted when an error occurs. Parameters:
	 * <ul>
	 * <li>{@value #EXTRA_STATUS}</li>
	 * <li>{@value #EXTRA_FILENAME} - sent only for loading and saving errors</li>
	 * <li>{@value #EXTRA_PLAYLIST_ID} - sent only for expanding errors</li>
	 * </ul>
	 */
	static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.ERROR";
	/**
	 * [string] SharedPreferences key that stores the status ({@link #readStatus(ContextWrapper)}).
	 */
	private static final String STATUS_PREF = "STATUS";
	/**
	 * [string extra] Playlist file name.
	 */
	static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	/**
	 * [long extra] The maximum age in milliseconds of the playlist file loaded from cache.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * [int extra] The string array resource id to be expanded.
	 */
	static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * [int extra] The string array resource id to be expanded.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * [int extra] The string array resource id to be expanded.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * [int extra] The string array resource id to be expanded.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * [string extra] The playlist status ({@link PlaylistStatus}).
	 */
	static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	/**
	 * [boolean extra] If the expanded playlist should be saved automatically after expanding.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * [string extra] The playlist identifier.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * SharedPreferences filename.
	 */
	private static final String PREFS_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager";
	/**
	 * Current playlist instance (a snapshot from when it was last loaded or expanded).
	 */
	private static Playlist currentPlaylist;
	/**
	 * Playlist loader used to load the playlist into memory.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Flag set to true when the playlist manager has been canceled.
	 */
	private volatile boolean cancelled;
	/**
	 * The current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Audio163054_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread, on which onHandleIntent
		// runs one queued intent at a time.
		super(Audio163054_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Get the current playlist instance.
	 * @return Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load the playlist from an existing filename.
	 * @param filename Playlist filename
	 * @param maxAge the maximum allowed age for the file in milliseconds
	 * @return Playlist instance, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader per call replaces the field, so cancel requests and onDestroy only ever
		// reach the most recent loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the file's age is measured from when the
				// request started, not from when reading finished.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader ends cancelled, no status is set here and the caller's
				// LOADING stays until it decides.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check. A negative age
					// (modification time in the future) counts as stale. Example: with maxAge
					// 86400000 (24 h), a file modified 25 h ago has age 90000000, which is more
					// than maxAge, so it is STALE and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Get the current playlist status.
	 * @param context Context instance
	 * @return The playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Set the current playlist instance.
	 * @param playlist Playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist instance to file.
	 * @param playlist Playlist instance
	 * @param filename File name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				{
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid input and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set and save the status.
	 * @param status Status code
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read it
		// right after this call.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send an error broadcast.
	 * @param filename The playlist filename
	 * @param playlistId The playlist identifier
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers must call setStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Check if we're expanding the playlist.
	 * @param context Context instance
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if we're loading or expanding the playlist.
	 * @param context Context instance
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if we're saving or expanding the playlist.
	 * @param context Context instance
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
			// cancel the running loader
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Each branch sets a start status first, so the static
		// isLoading/isSaving/isExpanding checks see work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 = 24 × 60 × 60 × 1000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel that arrives while loading wins over a successful load, and the
					// playlist is then discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							{
								final Intent intentResponse = new Intent();
								intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
								intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								intentResponse.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentResponse);
							}
						} else {
							{
								final Intent intentResponse = new Intent();
								intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
								intentResponse.putExtra(EXTRA_STATUS, status.name());
								intentResponse.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentResponse);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before expanding, so error broadcasts carry the original
					// playlist's id.
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// All four ids are required. A missing extra reads as 0, which getStringArray
					// cannot resolve, so it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if (expander != null) {
									final String [] files = resources.getStringArray(filesResId);
									final String [] titles = resources.getStringArray(titlesResId);
									final String [] descriptions = resources.getStringArray(descriptionsResId);
									final String [] trackTypes = resources.getStringArray(trackTypesResId);
									// These are copied from the source playlist so the expanded
									// playlist keeps its author and source.
									expander.author = playlist.author;
									expander.source = playlist.source;
									newPlaylist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel during expand is checked before the result, so a built playlist is
					// dropped if the expander was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						{
							final Intent intentResponse = new Intent();
							intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is swapped before the broadcast, and before any
							// save, so both use the expanded playlist.
							currentPlaylist = newPlaylist;
							intentResponse.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(intentResponse);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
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
				// SAVING is set here as well, so it is visible even when savePlaylist then rejects
				// its input.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
