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
 * This class manages the loading, saving, and expansion of Playlists.
 * It is not a singleton pattern class per se - though it is managed
 * as a singleton service by Android. Rather, it manages a single
 * "currentPlaylist" that can be accessed via a static method.
 */
public class Audio163083_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist() after the service stops, for as long as the class stays loaded.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus mirrors it to shared preferences for the static
     * getters.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset. Once a cancel arrives, later LOAD and EXPAND
     * intents on this instance report as cancelled.
     */
    private volatile boolean cancelled;

	public Audio163083_PlaylistManager() {
		super("Audio163083_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless it is saving, and cancel a running expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms. A value of zero or less turns off the age check
                // in loadPlaylist.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000); // default to 24 hrs
				if (filename != null && !"".equals(filename)) {
	                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
					else if (playlist == null) {
	                    // Can't load this playlist. Notify listeners, so they can decide what to do next
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
					else if (playlist != null) {
	                    // Playlist is loaded
	                    final Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Assigned before sendBroadcast, so receivers calling getCurrentPlaylist()
	                    // already see the new playlist.
	                    currentPlaylist = playlist; // keep a reference, so that it can be retrieved via getCurrentPlaylist()
	                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(loadedIntent);
	                }
				}
                else {
					// No filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist using the string-array resources given in the intent
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured up front so the error broadcasts below can name the playlist.
					final String listId = playlist.id;
	                // All four resource extras are required. A missing one gives id 0, which
	                // getStringArray rejects with Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Needs both the flag and a non-empty filename. A null filename passes this
	                // test, but savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                Playlist expandedPlaylist = null;
	
	                if (cancelled) {
                        // Cancelled before the PlaylistExpander was started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
					else if (playlist != null) {
		                final Resources resources = getResources();
		                if (resources != null) {
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        			if (cancelled) {
		        				// A cancel may have arrived before this expander was assigned
		        				expander.cancel();
		        			}
		        			if (expander != null) {
		                        final String[] fileNames = resources.getStringArray(filesResId);
		                        final String[] titles = resources.getStringArray(titlesResId);
		                        final String[] descriptions = resources.getStringArray(descriptionsResId);
		                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
		                        // Ensure the newly expanded playlist keeps the same attributes as the original playlist
		                        expander.description = playlist.description;
		                        expander.version = playlist.version;
		                        expander.category = playlist.category;
		                        expander.source = playlist.source;
		                        
		        				expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
		                    }
		                }
					}
					// Checked before the null result, so a cancelled expansion reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    }
					else if (expandedPlaylist == null) {
                        // Something went wrong during expansion
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
					else {
		                // Playlist has been successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
		                if (expandedPlaylist != null) {
		                    final Intent expandedIntent = new Intent();
		                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaced before the broadcast, so receivers see the expanded
		                    // playlist.
		                    currentPlaylist = expandedPlaylist; // keep a reference
		                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    sendBroadcast(expandedIntent);
		                }
		                // Runs after the EXPANDED broadcast. Listeners get EXPANDED first, then
		                // SAVED or an error.
		                if (saveAfterExpanding) {
		                    // Save the expanded playlist under the given filename
		                	savePlaylist(expandedPlaylist, filename);
		                }
					}
				}
				else {
					// No playlist is loaded and so none can be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here. savePlaylist then sets ERROR_SAVING and
				// broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, as onStartCommand handles the cancel intent
            }
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// works through its queue one intent at a time. This lets a cancel reach a load or
		// expansion that is already running.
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
		// CANCEL intents are still passed on and queued, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true if the last stored status shows that a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the last stored status shows that a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the last stored status shows that a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the last status of the PlaylistManager, as stored in private shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
            // A stored name that matches no PlaylistStatus constant throws
            // IllegalArgumentException, so renaming constants affects previously stored values.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Returns the currently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the reference to the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Loads a playlist, but only if it hasn't expired beyond the specified maximum age
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null and leaves status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs))
					{
						// playlist is too old and so we don't want to load it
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
	 * Saves a playlist to the given filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        // Each failure sets ERROR_SAVING before broadcastError, which reads the status field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy and onStartCommand consult.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
				}
			}
        }
	}

	/**
	 * Stores the current status of the PlaylistManager in private shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the stored status is current before any broadcast that
		// follows, and getStatus reads it correctly.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first. Null filename or
     * id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
