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
 * IntentService that loads, expands and saves {@link Playlist}s on a background
 * thread and broadcasts the result of each action. Handles
 * {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_EXPAND_PLAYLIST} and
 * {@link #ACTION_SAVE_PLAYLIST}; {@link #ACTION_CANCEL} cancels pending loading
 * or expanding. Keeps a single static {@link #currentPlaylist} and stores the
 * current {@link PlaylistStatus} in shared preferences.
 * 
 * @see #getStatus(ContextWrapper)
 */
public class Audio162559_PlaylistManager extends IntentService {
	
	/**
	 * Action to cancel pending loading or expanding. This action does not require
	 * any extra data. It is handled in {@link #onStartCommand(Intent, int, int)}.
	 */
    public static final String ACTION_CANCEL =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.action.CANCEL";
    
    /**
     * Action for expanding the current {@link Playlist} using the string arrays
     * given by {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * <p>If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded playlist is
     * also saved to {@link #EXTRA_FILENAME}.
     * <p>When done, the manager broadcasts either
     * {@link #BROADCAST_ACTION_PLAYLIST_EXPANDED} or {@link #BROADCAST_ACTION_ERROR}.
     */
    public static final String ACTION_EXPAND_PLAYLIST =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.action.EXPAND";
    
    /**
     * Action for loading a {@link Playlist} from a file.  The required extra
     * data is: {@link #EXTRA_FILENAME}.
     * <p>{@link #EXTRA_MAX_AGE_MILLISECS} is optional. A playlist older than that
     * age is not loaded and the status {@link PlaylistStatus#STALE} is set.
     * <p>When done, the manager broadcasts one of the following messages:<br>
     * {@link #BROADCAST_ACTION_PLAYLIST_LOADED}, {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED},
     * {@link #BROADCAST_ACTION_ERROR}.
     */
    public static final String ACTION_LOAD_PLAYLIST =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.action.LOAD";
    
    /**
     * Action for saving the current {@link Playlist} to a file.  The required extra
     * data is: {@link #EXTRA_FILENAME}.
     * <p>When done, the manager broadcasts either
     * {@link #BROADCAST_ACTION_PLAYLIST_SAVED} or {@link #BROADCAST_ACTION_ERROR}.
     */
    public static final String ACTION_SAVE_PLAYLIST =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.action.SAVE";
    
	/**
     * Broadcast action originating from this {@link IntentService} when an action
     * fails or is cancelled. The broadcast {@link Intent} contains the extra
     * {@link #EXTRA_STATUS}, along with the {@link #EXTRA_PLAYLIST_ID} or
     * {@link #EXTRA_FILENAME}, either of which may be missing.
     */
	public static final String BROADCAST_ACTION_ERROR =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.broadcast.ERROR";
    
	/**
     * Broadcast action originating from this {@link IntentService} when a playlist is
     * expanded. The broadcast {@link Intent} contains the extra {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action originating from this {@link IntentService} when a playlist is
     * loaded.  The broadcast {@link Intent} contains the extra {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action originating from this {@link IntentService} when a playlist could
     * not be loaded.  The broadcast {@link Intent} contains the extra {@link #EXTRA_STATUS},
     * along with {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action originating from this {@link IntentService} when a playlist is
     * saved.  The broadcast {@link Intent} contains the extra {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
	/**
	 * Extra for action {@link #ACTION_EXPAND_PLAYLIST}, the resource ID for a string
	 * array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	/**
	 * Extra for action {@link #ACTION_LOAD_PLAYLIST}, the maximum age in milliseconds
	 * of a loaded playlist.  If the playlist is older, then the status is set to
	 * {@link PlaylistStatus#STALE}.  The default is 24 hours (86400000 milliseconds);
	 * a value of 0 or less disables the check.
	 * @see #ACTION_LOAD_PLAYLIST
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	/**
	 * Extra for action {@link #ACTION_EXPAND_PLAYLIST}, the resource ID for a string
	 * array of track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
	/**
	 * Extra for action {@link #ACTION_EXPAND_PLAYLIST}, the resource ID for a string
	 * array of track files.
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for the file to be loaded from, or saved to, by action
	 * {@link #ACTION_LOAD_PLAYLIST} or {@link #ACTION_SAVE_PLAYLIST}.
	 * <p>For action {@link #ACTION_EXPAND_PLAYLIST}, the expanded playlist
	 * is saved to that name if {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
	 */
	public static final String EXTRA_FILENAME =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    
	/**
	 * Extra for broadcasts, the playlist ID ({@link Playlist#id}).
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Extra for {@link #BROADCAST_ACTION_ERROR} and {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED},
	 * the {@link PlaylistStatus} name, which can be passed to
	 * {@link PlaylistStatus#valueOf(String)} to obtain the enum.
	 * @see #getStatus(ContextWrapper)
	 */
	public static final String EXTRA_STATUS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    
	/**
	 * Extra for action {@link #ACTION_EXPAND_PLAYLIST}, the resource ID for a string
	 * array of track titles.
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_FILES_RES_ID 
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    
	/**
	 * Extra for action {@link #ACTION_EXPAND_PLAYLIST}, optional boolean indicating
	 * whether to save the expanded playlist after expanding is done.  It is ignored
	 * if {@link #EXTRA_FILENAME} is "".
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
	/**
	 * Status lives in its own private preferences file so that getStatus can read it from any
	 * ContextWrapper, even when no instance of this service is running.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREF_FILE =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162559.PlaylistManager";
    
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static so that it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread. The same field holds the loader for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts report this value, not the
	 * stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Returns singleton static {@link #currentPlaylist}, which may be null.
	 * @return the current playlist, which may be null
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist status stored in shared preferences.
	 * @param context the {@link ContextWrapper} from which
	 *        {@link ContextWrapper#getSharedPreferences(String, int)} can be called
	 * @return the current {@link PlaylistStatus}
	 * @see PlaylistStatus
	 * @see #EXTRA_STATUS
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written. valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			returnValue = PlaylistStatus.valueOf(prefs.getString(
					SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save
	 * (EXTRA_SAVE_AFTER_EXPANDING).
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Sets singleton static current playlist, which may then be obtained using
	 * {@link #getCurrentPlaylist()}.
	 * @param playlist the playlist to set, which may be null
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio162559_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio162559_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone; only a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Status is written first so that isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 h = 24 × 60 × 60 × 1000 = 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename fails at once with ERROR_LOADING and creates no loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load never becomes
					// the current playlist even if loadPlaylist returned one. An expander left
					// over from an earlier EXPAND on this instance counts as well.
					if (cancelled || playlistFile != null && playlistFile.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist. Status stays FRESH, as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It is
						// still LOADING if the loader reported cancelled after open.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist there is nothing to expand: the result is
				// ERROR_EXPANDING with no playlist ID in the broadcast.
				Playlist inputPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// All four IDs are required; a missing one defaults to 0, which getStringArray
					// cannot resolve and throws on.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);					
					}
					Playlist playlist;
					// A cancel that arrived before this intent was handled skips the expand
					// entirely.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						playlist = null;
						if (inputPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									playlistExpander.cancel();
								}
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									// Header fields come from the current playlist; the tracks
									// come from the four string arrays.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.title = inputPlaylist.title;
									expander.author = inputPlaylist.author;
									expander.description = inputPlaylist.description;
									expander.version = inputPlaylist.version;
									playlist = expander.expand(
											files, titles, descriptions, types).build();
								}
							}
						}
					}
					// A cancel during the expand wins over any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Only the playlist ID is broadcast; receivers get the
						// playlist itself from getCurrentPlaylist():
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist get the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}					
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first, then SAVED or ERROR, and status moves on to SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);					
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent processes queued
			// intents one at a time. Handled there, a cancel would wait behind the work it is
			// meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a {@link Playlist} from a file.
	 * @param filename name of the playlist file
	 * @param maxPlaylistAge in milliseconds, or 0, in which case no check
	 *        is made for playlist age
	 * @return the playlist, or null if it could not be loaded or is stale
	 * @see #setCurrentPlaylist
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
		Playlist playlist = null;
		// A new loader on every call, kept in the field so that a cancel on the main thread can
		// reach it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Time is taken before open, so the time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader is cancelled, null is returned and status is left unchanged; a
				// failed load sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: a timestamp 25 h old gives an age of 90000000 > 86400000, so STALE.
					// A timestamp in the future (negative age) also counts as stale.
					// maxPlaylistAge <= 0 disables the check.
					long playlistAge = now - playlistFile.timestamp;
					boolean stale = maxPlaylistAge > 0 &&
							(playlistAge < 0 || playlistAge > maxPlaylistAge);
					if (!stale) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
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
	 * Saves a {@link Playlist} to the the specified file.
	 * @param playlist the playlist to store
	 * @param filename the file to create
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Only a completed save clears this, so every other path ends in ERROR_SAVING and an error
		// broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; onDestroy does not cancel it while status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}			
			try {
				playlistFile.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, so a broadcastError that follows reports
		// this status.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so getStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message, indicating action was not completed, and any
	 * relevant information.
	 * @param filename file of playlist to broadcast
	 * @param playlistId ID of playlist to broadcast
	 * @see #BROADCAST_ACTION_ERROR
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 * @see #EXTRA_STATUS
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus before this; every caller here
		// does.
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
