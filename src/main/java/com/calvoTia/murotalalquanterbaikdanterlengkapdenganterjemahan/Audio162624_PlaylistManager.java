/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves a playlist, reporting each outcome by broadcast.
 * Load, expand and save intents run one at a time on the worker thread in onHandleIntent. Cancel
 * is also acted on in onStartCommand on the main thread, so it can flag the loader or expander
 * that the worker is using. Status is held in a volatile field and also written to private
 * SharedPreferences, so the static query methods can read it from any context. The loaded or
 * expanded playlist sits in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come first.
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

public class Audio162624_PlaylistManager extends IntentService {

	/**
	 * A new loader is made for each load and each save. It is volatile because onStartCommand and
	 * onDestroy on the main thread read it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and callers can read it through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	public static final String sPrefsName = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager";
	private static final String sStatusKey = "STATUS";

	static final String sActionPrefix = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.action";
	static final String sActionLoad = sActionPrefix + ".LOAD";
	static final String sActionExpand = sActionPrefix + ".EXPAND";
	static final String sActionSave = sActionPrefix + ".SAVE";
	static final String sActionCancel = sActionPrefix + ".CANCEL";

	static final String sBroadcastPrefix = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast";
	static final String sBroadcastError = sBroadcastPrefix + ".ERROR";

	static final String sPlaylistLoadedBroadcast = sBroadcastPrefix + ".PLAYLIST_LOADED";
	static final String sPlaylistNotLoadedBroadcast = sBroadcastPrefix + ".PLAYLIST_NOT_LOADED";

	static final String sPlaylistExpandedBroadcast = sBroadcastPrefix + ".PLAYLIST_EXPANDED";
	
	static final String sPlaylistSavedBroadcast = sBroadcastPrefix + ".PLAYLIST_SAVED";

	static final String sExtraPrefix = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra";
	static final String sExtraFilename = sExtraPrefix + ".FILENAME";
	static final String sExtraMaxAge = sExtraPrefix + ".MAX_AGE_MILLISECS";
	static final String sExtraFilesResId = sExtraPrefix + ".FILES_RES_ID";
	static final String sExtraTitlesResId = sExtraPrefix + ".TITLES_RES_ID";
	static final String sExtraDescriptionsResId = sExtraPrefix + ".DESCRIPTIONS_RES_ID";
	static final String sExtraTrackTypesResId = sExtraPrefix + ".TRACK_TYPES_RES_ID";
	static final String sExtraPlaylistId = sExtraPrefix + ".PLAYLIST_ID";
	static final String sExtraStatus = sExtraPrefix + ".STATUS";
	static final String sExtraSaveAfterExpanding = sExtraPrefix + ".SAVE_AFTER_EXPANDING";

    public Audio162624_PlaylistManager() {
        super("Audio162624_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
    	// the last status is kept in preferences, so it is known even before the
    	// service has run in the current process.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(sPrefsName, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(sStatusKey)) {
    		// The stored string always comes from setStatus through name(), so valueOf maps it
    		// back to the same constant.
    		status = PlaylistStatus.valueOf(prefs.getString(sStatusKey, status.name()));
    	}
    	return status;
	}

    /**
     * These helpers read the persisted status, not the instance field, so they answer without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    /**
     * Updates the field used for broadcasts and the preference used by the static queries. commit
     * writes synchronously, so a query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(sPrefsName, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString(sStatusKey, status.name());
	    		prefsEditor.commit();
	    	}
    	}
    }
    
    /**
     * The current status name is sent so receivers can tell which stage failed. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(sBroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(sExtraStatus, status.name());
		if (filename != null) {
			intent.putExtra(sExtraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(sExtraPlaylistId, playlistId);
		}
		sendBroadcast(intent);
    }
    
    /**
     * Returns a playlist only when the load succeeds and is not too old. With maxAge 86400000 and
     * a timestamp 1000 ms old, diff is 1000, so the result is FRESH and the playlist is returned.
     * A diff of 90000000, or a negative diff from a future timestamp, gives STALE and null. A
     * maxAge of 0 or less turns off the age check. A cancelled load that did not fail returns null
     * and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before the load, so the time the load takes is not counted in
    			// the age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        			long diff = now - loader.timestamp;
    				if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
    	    			setStatus(PlaylistStatus.STALE);
    				}
    				else {
    	    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
    				}
    			}
    			else if (loader.hasFailed()) {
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
     * returns early after the saved broadcast, and an IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so onDestroy can see that a save is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent br = new Intent();
					br.setAction(sPlaylistSavedBroadcast);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					br.putExtra(sExtraFilename, filename);
					sendBroadcast(br);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (sActionCancel.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (sActionLoad.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(sExtraFilename);
	    		long maxAgeMilliSecs = intent.getLongExtra(sExtraMaxAge, 86400000L);	// default max age is 1 day
	    		if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	        		// A cancel from any source wins over the load result, even if a playlist was
	        		// read.
	        		if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    			}
	    			else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(sPlaylistLoadedBroadcast);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(sExtraFilename, filename);
							sendBroadcast(broadcastIntent);
						}
	    			}
	    			else {
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes
						// with this broadcast so receivers know why nothing was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(sPlaylistNotLoadedBroadcast);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(sExtraStatus, status.name());
						broadcast.putExtra(sExtraFilename, filename);
						sendBroadcast(broadcast);
	    			}
	    		}
	    		else {
	    			// A missing or empty filename is reported as a load error without touching the
	    			// file system.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
	    	}
	    	else if (sActionExpand.equals(action)) {
	    		// Expansion starts from the static current playlist, not from the intent.
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist srcPlaylist = currentPlaylist;
	    		if (srcPlaylist != null) {
		    		String playlistId = (srcPlaylist != null ? srcPlaylist.id : null);
		    		int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
		    		int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
		    		int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
		    		int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
		    		String filename = intent.getStringExtra(sExtraFilename);
		    		// Saving needs the flag and a non-empty filename. If the filename is null and
		    		// the flag is set, save is still true, and savePlaylist then rejects the
		    		// filename and reports ERROR_SAVING.
		    		boolean save = (!"".equals(filename) && intent.getBooleanExtra(sExtraSaveAfterExpanding, false));

		    		Playlist dstPlaylist = null;
		    		// Returns before any resources are read if a cancel has already arrived.
		    		if (cancelled) {
		    			dstPlaylist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
		    		}
		    		else if (srcPlaylist != null) {
		    			Resources res = this.getResources();
			    		if (res != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								// The four arrays come from the intent's resource ids and are
								// passed to expand together.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
					    		// The expanded playlist keeps the folder of the source playlist.
					    		expander.folder = srcPlaylist.folder;
								dstPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
			    		}
		    		}
		    		// A cancel during expand drops the result, even if build returned a playlist.
		    		if (expander != null && expander.isCancelled()) {
		    			dstPlaylist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		    		}
		    		else if (dstPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
						if (dstPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(sPlaylistExpandedBroadcast);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = dstPlaylist;
							broadcast.putExtra(sExtraPlaylistId, dstPlaylist.id);
							sendBroadcast(broadcast);
						}
		    			// The save runs after the expanded broadcast, so receivers get the
		    			// expanded broadcast before the saved or error broadcast.
		    			if (save) {
			    			savePlaylist(dstPlaylist, filename);
		    			}
		    		}
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		    		}
	    		}
	    		else {
	    			// Without a current playlist there is nothing to expand, so the error carries
	    			// neither filename nor id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    		}
	    	}
	    	else if (sActionSave.equals(action)) {
	    		// Set here and again inside savePlaylist. If savePlaylist rejects its input, the
	    		// status moves straight on to ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist, intent.getStringExtra(sExtraFilename));
	    	}
	    	else if (sActionCancel.equals(action)) {
	    		// cancellation is handled in onStartCommand
	    	}
    	}
    	return;
    }

	@Override
    public void onDestroy() {
    	// a running save is not cancelled
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		// Flags the loader only while it is loading or saving. The status check leaves a save
    		// that is in progress running.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// A running or pending expander is cancelled, so work on the worker thread stops when the
    	// service is destroyed.
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

}
