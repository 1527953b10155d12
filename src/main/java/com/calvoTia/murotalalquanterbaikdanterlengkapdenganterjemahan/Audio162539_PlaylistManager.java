/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by broadcast and writes a status to shared preferences, so other
 * components can check progress through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result only if it is young enough. An expand builds a new
 * playlist from the shared current playlist plus four string-array resources, and can then save
 * it. A cancel is handled in onStartCommand on the main thread: it sets a flag and cancels the
 * loader or expander in use, and the worker checks these after each step.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162539_PlaylistManager
extends IntentService
{
	public Audio162539_PlaylistManager() {
		super("Audio162539_PlaylistManager");
	}
	
	/**
	 * Shared by all instances of the service and with callers through the static getter and
	 * setter. A successful load or expand sets it. It is read as the template for an expand and as
	 * the source for a save.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Replaced on each load or save. These fields are volatile because onStartCommand and
	 * onDestroy, which run on the main thread, cancel them while the worker thread uses them.
	 */
	volatile private Playlist.PlaylistLoader playlistStore;
	volatile private Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by ACTION_CANCEL in onStartCommand and read by the worker between steps of a load or
	 * expand.
	 */
	volatile private boolean cancelled;
	
	/**
	 * In-memory copy of the last status, which error broadcasts send. setStatus also persists it,
	 * because the static queries read only the preferences.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING; 
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Returns UNKNOWN until some status has been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	public static final String ACTION_LOAD   =  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   =  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	// Max age, in milliseconds, of the playlist file requested
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	static public final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFERENCES_KEY = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException. On cancel the status is left at what the caller set, LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is read before loading, and the age is this time minus the loader's
				// timestamp.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled()) {
					// Do nothing, will return null
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long fileLastModifiedMillisecs = playlistStore.timestamp;
					long fileAgeMillisecs = now - fileLastModifiedMillisecs;
					// Example: with the one-day default of 86400000 ms, a file written 3600000 ms
					// before now is FRESH, and one written 90000000 ms before now is STALE. A max
					// age of 0 or less skips the check. A timestamp later than now gives a
					// negative age, which counts as STALE.
					if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfException) {
				// Will return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty name, is rejected before any store is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The new loader is kept in playlistStore so onDestroy can see it. onDestroy leaves it
		// running while the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, fileName);
			// SAVED and its broadcast are reached only if save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is updated before
	 * the next step of the request runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so receivers can tell which stage failed or
	 * was cancelled. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled. A pending or running load, or an expansion, is marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionName = intent.getAction();
			if (ACTION_LOAD.equals(actionName)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding is
				// true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over the result of loadPlaylist. The flag, a cancelled
					// loader or a cancelled expander each give CANCELLED_LOADING, even if a
					// playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {	
						// EXTRA_STATUS tells listeners why nothing loaded: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							// Only a successful load replaces the shared playlist. A stale,
							// missing or failed load leaves the previous one in place.
							currentPlaylist = playlist;
						}
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The template is the shared current playlist, so a load or setCurrentPlaylist
				// must come first. With no playlist, the request ends in ERROR_EXPANDING.
				final Playlist template = currentPlaylist;
				Playlist playlist = null;
				
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String templateId = template.id;

					// Each extra must name a string-array resource. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, not empty, so it passes this test. savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else if (template != null) {
						final Resources resources = getResources(); 
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								// Title, author, description and image come from the template. The
								// four arrays supply the data passed to expand.
								playlistExpander.title = template.title;
								playlistExpander.author = template.author;
								playlistExpander.description = template.description;
								playlistExpander.image = template.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// The checks run in order: a cancel already reported, then a cancel during
					// expansion, then a null result. Each expand request therefore sends only one
					// expand-outcome broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared current playlist before the
							// broadcast is sent, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// When saving follows, the status goes from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(actionName)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the worker.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(actionName)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker. Handling cancel here takes effect at once rather than waiting in the queue
			// behind the running request.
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
		// The cancel intent is still passed on and queued. When it reaches onHandleIntent, that
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
