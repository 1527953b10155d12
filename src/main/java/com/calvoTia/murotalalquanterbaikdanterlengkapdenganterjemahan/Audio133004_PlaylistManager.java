package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist, handling queued intents one at a time
 * on its worker thread. Status is written to shared preferences so other components can read it
 * through the static helpers. The loaded playlist lives in a static field shared with the rest of
 * the process.
 */
public class Audio133004_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name; getStatus parses it back with valueOf, so only enum
	 * names may be stored here.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/** Default maximum age of a loaded playlist (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Service intent action parameters 
	 * 
	 */
	
	/** 
	 * Used 
	 *	Activity -> Service
	 * @see  {@link #ACTION_CANCEL}
	 *
	 * String extra parameters
	 * 	{@link #PARAM_FILENAME}
	 * 
	 * Long extra parameters
	 * 	{@link #PARAM_MAX_AGE_MILLISECS}
	 */
	public static final String ACTION_LOAD =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.action.LOAD";

	/** 
	 * Used 
	 *	Activity -> Service
	 * @see  {@link #ACTION_LOAD}, {@link #ACTION_CANCEL}
	 *
	 * String extra parameters
	 * 	{@link #PARAM_FILENAME}
	 * 
	 * Int extra parameters
	 * 	{@link #PARAM_FILES_RES_ID}
	 * 	{@link #PARAM_TITLES_RES_ID}
	 * 	{@link #PARAM_DESCRIPTIONS_RES_ID}
	 * 	{@link #PARAM_TRACK_TYPES_RES_ID}	
	 * 
	 * Boolean extra parameters
	 * 	{@link #PARAM_SAVE_AFTER_EXPANDING}
	 */
	public static final String ACTION_EXPAND =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.action.EXPAND";
	
	/** 
	 * Used 
	 *	Activity -> Service
	 * @see  {@link #ACTION_LOAD}, {@link #ACTION_LOAD}
	 *
	 * String extra parameters
	 * 	{@link #PARAM_FILENAME}
	 */
	public static final String ACTION_SAVE =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.action.SAVE";		

	/** 
	 * Used 
	 *	Activity -> Service
	 * @see  {@link #ACTION_LOAD}, {@link #ACTION_LOAD}
	 */	
	public static final String ACTION_CANCEL =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra parameters
	 */
	protected static final String PARAM_PLAYLIST_ID = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String PARAM_FILES_RES_ID = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	protected static final String PARAM_TITLES_RES_ID = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String PARAM_DESCRIPTIONS_RES_ID = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String PARAM_TRACK_TYPES_RES_ID = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_FILENAME = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	protected static final String PARAM_SAVE_AFTER_EXPANDING = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String PARAM_MAX_AGE_MILLISECS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	protected static final String PARAM_STATUS = 
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";		
	
	
	/**
	 * Service intent broadcast actions
	 * 
	 */
	
	/**
	 * Used
	 * 	Service -> Activity
	 * 
	 * String extra parameters
	 * 	 {@link #PARAM_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	
	/**
	 * Used
	 * 	Service -> Activity
	 * 
	 * String extra parameters
	 * 	{@link #PARAM_FILENAME}
	 * 	{@link #PARAM_STATUS}
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Used
	 * 	Service -> Activity
	 * 
	 * String extra parameters
	 * 	 {@link #PARAM_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Used
	 * 	Service -> Activity
	 * 
	 * String extra parameters
	 * 	 {@link #PARAM_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Used
	 * 	Service -> Activity
	 * 
	 * String extra parameters
	 * 	{@link #PARAM_FILENAME}
	 * 	{@link #PARAM_STATUS}
	 * 	{@link #PARAM_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ERROR =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133004.PlaylistManager.broadcast.ERROR";

	
	/**
	 * Currently loaded Playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Null until a load or expand succeeds or setPlaylist is called; shared by every instance of
	 * the service.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates the service; its worker thread is named after this class.
	 */
	public Audio133004_PlaylistManager() {
		super("Audio133004_PlaylistManager");
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy used in broadcasts; the persisted copy outlives the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is no enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Updates both copies; commit writes synchronously, so getStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell which step failed from the status extra; filename and id are only added when
	 * non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PARAM_FILENAME, filename);
		if (currentPlaylistId != null)
			intent.putExtra(PARAM_PLAYLIST_ID, currentPlaylistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted status, so callers need no bound service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** 
	 * When the service is first created, onCreate() is called before
	 * onStartCommand() or onHandleIntent().
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** 
	 * Be sure to cancel any loading or expanding in progress in the event 
	 * the service is destroyed.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Prevent interruption of any saving that is in progress.
		// Otherwise the saved file will likely be left in a bad state. 
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Loader is cancelled through its state field; skipped while saving so a save runs to
			// completion.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null ) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * Handles intents sent to Audio133004_PlaylistManager in an asynchronous, serial manner.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the values passed in to the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Intent to load the saved playlist.
				setStatus(PlaylistStatus.LOADING);
				// Get filename and max playlist age
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING; no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);	
					// Do nothing if the service has been cancelled during loading.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Any cancellation wins over the result: the loaded playlist is dropped
						// and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Handle loading error
						if (playlist == null) {					
							// Status here is what loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(PARAM_STATUS, status.name());
							broadcast.putExtra(PARAM_FILENAME, filename);
							sendBroadcast(broadcast);
						// Handle success
						} else if (playlist != null) {
							// Notify listeners playlist loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a fresh, uncancelled load,
								// and before the broadcast so receivers calling getPlaylist see
								// it.
								currentPlaylist = playlist;
								broadcast.putExtra(PARAM_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Intent to expand the loaded playlist into a new playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist currently loaded.
				Playlist p = currentPlaylist; 
				if (p != null) {
					// A null filename still reads the save flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = false;
					// Get current playlist id.
					String playlistId = p.id;
					// Get expansion parameters.
					int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PARAM_FILENAME);
					if (!"".equals(filename))
						save = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// A cancel received before this intent was handled skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						// Get resources to load.
						Resources r = getResources();
						if (r != null) {
							// Create expander.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								// Expand the playlist using the arrays provided by the resources.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.image = p.image;
								expander.author = p.author;
								expander.info = p.info;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// Checked after expansion, so a cancelled expander's result is discarded even
					// when non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify listeners expansion complete
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers read the expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(PARAM_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// Save playlist if requested.
						if (save) {
							// Runs on this same worker thread after the expanded broadcast; status
							// moves on to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a loaded playlist; without one the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Intent to save the Playlist that is currently loaded.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently loaded; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Load the playlist.
	 * @param playlistFile
	 * @param maxAgeMillis
	 * @return the loaded playlist if it is fresh; otherwise null
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		// Returns null when cancelled, failed, stale or missing. Status is set to match, except
		// for a cancel, which leaves it unchanged.
		Playlist expanded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get date/time to determine the age of the playlist.
				long now = System.currentTimeMillis();
				// Load and parse the playlist.
				loader.load(this, playlistFile);
				// Ignore loading if cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Only use a playlist that is less than a specified number of milliseconds old.
					long age = now - loader.timestamp;
					// Age is measured from a time taken before loading. A max age of 0 or less
					// turns the check off. A timestamp in the future counts as stale. Example:
					// limit 86,400,000, file saved 25 hours ago, age 90,000,000, so STALE.
					if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);					
					} else {
						// Build the playlist from the loaded data.
						expanded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return expanded;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set status to saving.
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			// Saving reuses the loader field, so a cancel during a save reaches this loader;
			// onDestroy leaves it alone while SAVING.
			if (loader == null) {				
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast so receivers reading getStatus see it.
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners playlist saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PARAM_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
		
	/** 
	 * The system calls this method when another component, such as an activity,
	 * requests that the service be started, by calling startService(Intent). 
	 * A cancel request is handled here at once instead of being queued.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
 	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Intent to notify the service that loading, playlist expansion,
				// or saving has been cancelled.
				cancelled = true;
				// cancelled stays true for the rest of this instance, so any load or expand still
				// queued reports cancellation.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
