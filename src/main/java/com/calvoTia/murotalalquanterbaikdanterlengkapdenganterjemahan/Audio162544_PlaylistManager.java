/*
 * Runs playlist work on the worker thread of an IntentService: loading a playlist from a file,
 * building ("expanding") one from string-array resources, saving one to a file, and cancelling.
 * Each request writes its progress as a PlaylistStatus name to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding queries can read it from any ContextWrapper. Load,
 * expand and save outcomes are announced by broadcasts that carry filename, playlist id or status
 * extras. A loaded or expanded playlist is kept in a static field that the save and expand
 * requests read. Cancel requests are handled in onStartCommand, on the calling thread, so they can
 * flag work that onHandleIntent is still running.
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
 * IntentService queues incoming intents and hands them to onHandleIntent one at a time on a single
 * worker thread, so two requests never run here at once.
 */
public class Audio162544_PlaylistManager extends IntentService {
	
	public Audio162544_PlaylistManager() {
		super("Audio162544_PlaylistManager");
	}
	
    /**
     * Name of the preferences file that holds the status; it is opened by both the static readers
     * and setStatus.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager";
    /**
     * Key under which the status is stored as an enum constant name.
     */
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";	
	
	// actions for IntentService
	private static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.ERROR";
		
	// Extras
	public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	
	// Expand params
	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Load params
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Status
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request; nothing shown resets it, so it stays true for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist outlives any one service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the preferences are missing or the key was never written. The stored
	 * value always comes from status.name() in setStatus, so valueOf parses it back to the same
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
        	PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREFS_PLAYLIST_STATUS)) {
	        final String statusString = settings.getString(PREFS_PLAYLIST_STATUS,
	        	PlaylistStatus.UNKNOWN.name());
	        result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;
	}
	
	/**
	 * LOADING and EXPANDING both count as loading; for example, a stored EXPANDING returns true
	 * here and also from isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		
		PlaylistStatus status = getStatus(context);
			
		switch(status) {
		case LOADING:
			// fall through
		case EXPANDING:
			loading = true;
			break;
		default:
			break;
		}
		
		return loading;
	}
	
	/**
	 * SAVING and EXPANDING count as saving, so an expand request reports as both loading and
	 * saving while it runs.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		
		final PlaylistStatus status = getStatus(context);

		switch(status) {
		case SAVING:
			// fall-through
		case EXPANDING:
			saving = true;
			break;
		default:
			break;
		}
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so a receiver
	 * of the broadcast that follows sees the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = this.getSharedPreferences(
			Audio162544_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio162544_PlaylistManager.PREFS_PLAYLIST_STATUS,
					status.name());
				editor.commit();
			}
		}
	}		

	/**
	 * Returns null when the file is missing, stale, unreadable or the read was cancelled. A
	 * cancelled read sets no status here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before the read, so time spent loading does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
		
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					final long lastModified = playlistStorage.timestamp;
					// For example, with maxAgeMillisecs 86400000 and a file timestamp 90000000 ms
					// before now, age exceeds the limit, so the status becomes STALE and null is
					// returned.
					final long age = now - lastModified;
					// A value of 0 or less means the playlist is always fresh.
					if (maxAgeMillisecs > 0) {
						// If the system clock was just moved back check to see
						// if age is ridiculously negative.
						if ((age < 0L) || (age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = playlistStorage.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * The status extra is read from the field, so each caller sets the failure status before
	 * calling this; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips storage entirely and reports
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the saver to playlistStorage lets onDestroy see it; the SAVING status
			// keeps onDestroy from cancelling it.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that query getStatus see
					// the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);		
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status, unlike a save.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are read, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(Audio162544_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);					
					// Cancellation is checked before the result, so a cancelled read reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);		
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio162544_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The playlist is missing, stale or could not be read.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);		
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers find the reason here: NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio162544_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// While this status is stored, both isLoading and isSaving return true.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, and every later step in this request uses this
				// local snapshot.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					// Missing resource-id extras default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio162544_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist = "".equals(filename) ? false :
						intent.getBooleanExtra(Audio162544_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								current.id, current.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									resources.getStringArray(trackTypesResId);	
								// Later steps use this local reference, so a reassignment of the
								// field cannot switch expanders partway through.
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist keeps the description, author and category
								// of the current one.
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								playlist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);		
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published and the EXPANDED broadcast is sent before
							// the optional save, so receivers get EXPANDED before SAVED or the
							// save error.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio162544_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							// savePlaylist then overwrites EXPANDED with SAVING and later SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// For valid input, savePlaylist stores SAVING again; for invalid input, it
				// replaces this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio162544_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag covers requests whose loader or expander has not yet been created when
				// the cancel arrives.
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass queues every intent, including cancel, which later reaches onHandleIntent
		// and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
