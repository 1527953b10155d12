package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio163055_PlaylistManager service handles playlist loading, expansion and saving
 * in a background service.
 */
public class Audio163055_PlaylistManager extends IntentService {
	/** expand action. */
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.EXPAND";

	/** load action. */
	public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.LOAD";

	/** save action. */
	public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.SAVE";

	/** cancel action. */
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.CANCEL";

	/** Error broadcast action. Carries status and filename or playlist ID. */
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.ERROR";

	/** Playlist expanded broadcast action. Carries playlist ID. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Playlist loaded broadcast action. Carries filename. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Playlist not loaded broadcast action. Carries status and filename. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Playlist saved broadcast action. Carries filename. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** preferences name. */
	public static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager";

    /** current album. */
    private static Playlist currentPlaylist = null;

	/**
	 * @return the current album
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance and can be read by other
		// components in the same process.
		return currentPlaylist;
	}

	/**
	 * Get album loading or expanding status.
	 * @param context context wrapper
	 * @return Album loading or expanding status from shared prefs.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status has been written yet. A stored value must be a
		// PlaylistStatus constant name, because valueOf throws on any other string.
		final PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * Update current album.
     * @param album album
     */
    static void setCurrentPlaylist(final Playlist album) {
    	currentPlaylist = album;
    }

	/** loads or saves album in background. */
    private volatile PlaylistLoader albumLoader;
    
    /** expands album in background. */
    private volatile PlaylistExpander albumExpander;
    
    /** status of playlist loading or expanding. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Cancelled, stop before doing anything if true. Set by main thread, read by service. */
    private volatile boolean cancelled;
    
    /**
     * Constructor.
     */
    public Audio163055_PlaylistManager() {
		super("Audio163055_PlaylistManager");
	}

    /**
     * Load playlist.
     * @param playlistFilename name of file to load from
     * @param maxAgeInMillis maximum downloaded file age in millisecs
     * @return playlist, or null if not loaded
     */
    private Playlist loadPlaylist(final String playlistFilename,
    		final long maxAgeInMillis) {
		Playlist playlist = null;
		
    	// The field, not a local, holds the loader so onStartCommand and onDestroy can mark it
    	// cancelled from the main thread while this runs.
    	albumLoader = new PlaylistLoader();
    	if (albumLoader != null) {
    		try {
    			// Taken before load() so the time spent loading does not count towards the file's
    			// age.
    			long now = System.currentTimeMillis();
    			albumLoader.load(this, playlistFilename);
    			if (!albumLoader.isCancelled() && !albumLoader.hasFailed()) {
    				// loaded OK, check freshness
    				long age = now - albumLoader.timestamp;
    	    		// A max age of zero or less means no limit. A negative age (download time
    	    		// later than now) counts as stale. Example: the default 86,400,000 ms accepts
    	    		// a file downloaded up to 24 hours ago.
    	    		if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
    	    			playlist = albumLoader.getPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    		} else { // old
    	    			// A stale file yields null, so the caller broadcasts NOT_LOADED with
    	    			// status STALE.
    	    			setStatus(PlaylistStatus.STALE);
    	    		}
    			} else if (albumLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException ex) {
        		// no local file, not an error
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			// FileNotFoundException is an IOException, so it must be caught first to report
    			// NOT_FOUND rather than ERROR_LOADING.
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
		return playlist;
	}
    
    /**
     * Save album.
     * @param album album
     * @param filename filename to save to
     */
    private void savePlaylist(final Playlist album, final String filename) {
    	// A null album, or a null or empty filename, skips saving and goes straight to the
    	// ERROR_SAVING broadcast.
    	if (album != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		albumLoader = new PlaylistLoader(album);
    		if (albumLoader != null) {

    			try {
					albumLoader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);

            		Intent intent = new Intent();
    				intent.setAction(BROADCAST_PLAYLIST_SAVED);
    				intent.addCategory(Intent.CATEGORY_DEFAULT);

    				// send save filename to receiver
    				intent.putExtra(
    						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
    						filename);

    				sendBroadcast(intent);

					// Skips the error path below, which any failure reaches.
					return;
				} catch (IOException ex) {
	    			ex.printStackTrace();
				}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Post status update to shared prefs.
     * @param newStatus new status
     */
    private void setStatus(final PlaylistStatus newStatus) {
		// commit() writes synchronously, so a receiver of the broadcast that follows a status
		// change reads the new status through readStatus.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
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
	 * Issue a broadcast on an error condition.
	 * @param filename name of file that was being loaded or saved
	 * @param albumId ID of the album being expanded
	 */
    private void broadcastError(final String filename, final String albumId) {
	  	// The STATUS extra is the value most recently passed to setStatus, so callers set the
	  	// error status before calling this.
	  	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// send error as extra
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
				status.name());

		// send filename on some error conditions
		if (filename != null) {
			intent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
					filename);
		}

		// send album ID on some error conditions
		if (albumId != null) {
			intent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
					albumId);
		}

		sendBroadcast(intent);
    }

    /**
	 * Check for album expansion in progress.
	 * 
	 * @param context context
	 * @return true if album expansion in progress
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// These checks read the persisted status rather than the field, so they work without a
		// reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check for album loading or expansion in progress.
	 * 
	 * @param context context
	 * @return true if album loading or expansion in progress
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.LOADING
				|| curStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check for album saving or expansion in progress.
	 * 
	 * @param context context
	 * @return true if album saving or expansion in progress
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.SAVING
				|| curStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading is interrupted.
		if (status != PlaylistStatus.SAVING 
				&& albumLoader != null
				&& (albumLoader.isLoading() || albumLoader.isSaving())) {
			// interrupt if not saving
			albumLoader.state = LoaderState.CANCELLED;
		}
	    if (albumExpander != null
	    		&& (albumExpander.isRunning() 
	    				|| albumExpander.isPending())) {
	    	albumExpander.cancel();
	    }
	    super.onDestroy();
	}

    /**
     * Handle intent.
     * @param intent intent
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService runs this on a single worker thread, one intent at a time, in the order
		// received.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);

	        	Playlist album = null;

				// load playlist metadata file
				String playlistFilename = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies when the extra is
				// absent.
				long maxAgeInMillis
						= intent.getLongExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000); // expiry interval default 24 hrs
				if (playlistFilename != null
						&& !"".equals(playlistFilename)) {
					album = loadPlaylist(playlistFilename, maxAgeInMillis);
					// Cancellation may arrive from the main thread during load(), so it is checked
					// again before anything is published.
					if (!cancelled
							&& (albumLoader == null || !albumLoader
									.isCancelled())
							&& (albumExpander == null || !albumExpander
									.isCancelled())) {
						if (album != null) {
							if (album != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new album. On failure the
								// previous album is kept.
								currentPlaylist = album;
								i.putExtra(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
										playlistFilename);
								sendBroadcast(i);
							}
						} else {
							// don't overwrite album
							Intent i = new Intent();
							i
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// send status
							i
									.putExtra(
											"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
											status.name());

							// echo filename
							i
									.putExtra(
											"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
											playlistFilename);

							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		boolean save = false;
	    		Playlist playlist = null;
	    		// Expansion works on the playlist from the last load or expansion; with none, the
	    		// result is ERROR_EXPANDING with no ID.
	    		Playlist channelsPlaylist = currentPlaylist;
	    		String playlistFilename = null;
	    		// Captured up front so every later error broadcast carries the source playlist's
	    		// ID.
	    		String channelsPlaylistId = null;
	    		if (channelsPlaylist != null) {
	    			channelsPlaylistId = channelsPlaylist.id;
	        		// Each resource ID defaults to 0 when its extra is absent, and getStringArray
	        		// throws Resources.NotFoundException for 0, so callers must supply all four.
	        		int descriptionIDsResID = intent.getIntExtra(
	        				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int suraIDsResID = intent.getIntExtra(
	        				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int stringsResID = intent.getIntExtra(
	        				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int tracktypeIDsResID = intent.getIntExtra(
	        				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	        		// get filename to save to after expansion
	        		playlistFilename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

	        		// A null filename still reads the save flag; savePlaylist then rejects it and
	        		// reports ERROR_SAVING.
	        		if (!"".equals(playlistFilename)) {
		        		// save list to local store ?
		        		save = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		}
	        		// A cancel received before expansion starts skips the work entirely.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, channelsPlaylist.id);
	        			return;
	        		} else if (channelsPlaylist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
	        				albumExpander
	        					= new PlaylistExpander(channelsPlaylist.id,
	        							channelsPlaylist.title);
	        				if (cancelled) {
	        					// A cancel may have arrived before this expander was assigned
	        					albumExpander.cancel();
	        				}
	        				if (albumExpander != null) {
	        					String[] descriptions
	        						= resources.getStringArray(
	        								stringsResID);
	        					String[] suraNames = resources.getStringArray(
	        							suraIDsResID);
	        					String[] descriptionIDs
	        						= resources.getStringArray(
	        								descriptionIDsResID);
	        					String[] mediaTypeIDs = resources.getStringArray(
	        							tracktypeIDsResID);

	        					// copy properties of the source playlist
	        					albumExpander.folder = channelsPlaylist.folder;

	        					playlist = albumExpander.expand(suraNames, 
	        							descriptions, descriptionIDs, mediaTypeIDs).build();
	        				}
	        			}
	        		}
	        		// Checked after expand() because the main thread can cancel the expander while
	        		// it runs.
	        		if (albumExpander != null 
	        				&& albumExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, channelsPlaylistId);
	        		} else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			if (playlist != null) {
	        				Intent i = new Intent();
	        				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				i.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Published before the broadcast, as in the load path, so receivers
	        				// see the expanded playlist.
	        				currentPlaylist = playlist;
	        				i.putExtra(
	        						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
	        						playlist.id);
	        				sendBroadcast(i);
	        			}

	        			// save list if requested
	        			if (save) {
	        				// Runs only after EXPANDED is set and broadcast, so a save failure
	        				// does not hide a successful expansion.
	        				savePlaylist(playlist, playlistFilename);
	        			}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, channelsPlaylistId);
	        		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
			} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
				String filename 
					= intent.getStringExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expansion put in currentPlaylist; null produces
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so the worker sees the flag
				// while the current job is still running.
				cancelled = true;
				if (albumLoader != null) {
					albumLoader.state = LoaderState.CANCELLED;
				}
				if (albumExpander != null) {
					albumExpander.cancel();
				}
				// Ends this instance; a later start creates a new instance whose cancelled flag is
				// false.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
