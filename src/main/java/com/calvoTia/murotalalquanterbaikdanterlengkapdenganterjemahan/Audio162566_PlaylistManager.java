package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Manages the loading, expansion and saving of playlists in a background thread.</p>
 */
public class Audio162566_PlaylistManager extends IntentService {

	/**
	 * static PACKAGE_NAME string, which is returned by getPackageName();
	 * does not work with getClass().getPackage().getName() in a static context
	 * **/
	private static final String PACKAGE_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566";

	/**
	 * Prefs name for the playlist manager
	 */
	public static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME + ".PlaylistManager";

	/**
	 * Prefs key for the playlist manager's current status
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Broadcast intent action that the PlaylistManager sends when a playlist
	 * has been successfully saved.
	 */
    public static final String PLAYLIST_SAVED_BROADCAST =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast intent action that the PlaylistManager sends when a playlist
	 * has been loaded.
	 */
    public static final String PLAYLIST_LOADED_BROADCAST =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast intent action that the PlaylistManager sends when a playlist
	 * has been expanded.
	 */
    public static final String PLAYLIST_EXPANDED_BROADCAST =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent action that the PlaylistManager sends when a playlist
	 * has not been loaded.
	 */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast intent action that the PlaylistManager sends when an error occurs.
	 */
    public static final String ERROR_BROADCAST =
        PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Intent action to cancel the current running action.
	 */
    public static final String CANCEL_ACTION =
		PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	/**
	 * Intent action to load a playlist, specifying the file to load in
	 * the {@link #FILENAME_PARAM}.
	 */
    public static final String LOAD_ACTION =
        PACKAGE_NAME + ".PlaylistManager.action.LOAD";

	/**
	 * Intent action to save a playlist to a file, specifying
	 * the file in the {@link #FILENAME_PARAM} param.
	 */
    public static final String SAVE_ACTION =
        PACKAGE_NAME + ".PlaylistManager.action.SAVE";

	/**
	 * Intent action to expand a playlist using the files specified by the
	 * resource ids of the params {@link #FILES_RES_ID_PARAM},
	 * {@link #TITLES_RES_ID_PARAM}, {@link #DESCRIPTIONS_RES_ID_PARAM}
	 * and {@link #TRACK_TYPES_RES_ID_PARAM}.
	 */
    public static final String EXPAND_ACTION =
        PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	/**
	 * Extra param specifying whether a playlist should be saved after it has been expanded.
	 */
    public static final String SAVE_AFTER_EXPANDING_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra param specifying the resource id of an array of files to
	 * expand a playlist with.
	 */
    public static final String FILES_RES_ID_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra param specifying the resource id of an array of titles to
	 * expand a playlist with.
	 */
    public static final String TITLES_RES_ID_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra param specifying the resource id of an array of descriptions to
	 * expand a playlist with.
	 */
    public static final String DESCRIPTIONS_RES_ID_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra param specifying the resource id of an array of track types to
	 * expand a playlist with.
	 */
    public static final String TRACK_TYPES_RES_ID_PARAM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra param specifying the filename of a playlist to load, save,
	 * or in which to save an expanded playlist.
	 */
    public static final String FILENAME_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";

    /**
     * Extra param specifying the playlist id of an expanded playlist in a broadcast.
     */
    public static final String PLAYLIST_ID_PARAM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra param specifying the current status in a broadcast.
     */
    public static final String STATUS_PARAM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

	/**
	 * Extra param specifying the max age to allow for a loaded copy of a playlist.
	 */
    public static final String MAX_AGE_MILLISECS_PARAM =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance. It is replaced only after a load or
     * expansion that was not cancelled and produced a playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read and change the loader from the main
     * thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

	/**
	 * Constant indicating the current status of the playlist manager.
	 * Note that in the current implementation only a single playlist loading,
	 * expansion or saving thread can be active in the background at any one time.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService handles queued intents one at a time, in order, on a single worker thread with
	 * this name.
	 */
	public Audio162566_PlaylistManager() {
        super("Audio162566_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Return whether the playlist manager is currently expanding a playlist.
     * @param context Any class that extends ContextWrapper
     * (e.g., an Activity, Service or Application)
     * @return true if a playlist is being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the playlist manager is currently loading a playlist.
     * @param context Any class that extends ContextWrapper
     * (e.g., an Activity, Service or Application)
     * @return true if a playlist is being loaded, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as loading, and isSaving treats it the same way, because an
    	// expansion may end with a save.
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the playlist manager is currently saving a playlist.
     * @param context Any class that extends ContextWrapper
     * (e.g., an Activity, Service or Application)
     * @return true if a playlist is being saved, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return the current status of the playlist manager.
     * @param context Any class that extends ContextWrapper
     * (e.g., an Activity, Service or Application)
     * @return PlaylistStatus object indicating the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads what setStatus last committed, so it still works after the service has stopped.
		// Returns UNKNOWN if no status was ever written. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
						MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS)) ) {
			status =
				PlaylistStatus.valueOf(
						prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }

    /**
     * Returns null unless the file loads and is young enough. STALE, NOT_FOUND or ERROR_LOADING in
     * the status tells callers which of those cases occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // during load().
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
        	try {
        		// Taken before loading, so the time load() takes is not added to the playlist's
        		// age.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			long age = now - playlistLoader.timestamp;
        			// A maxAgeMillis of 0 or less turns the check off. A negative age (timestamp
        			// later than now) counts as stale. For example, a max of 86,400,000 against a
        			// 25-hour-old copy (90,000,000 ms) gives STALE.
        			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        				//A max age was given and the loaded playlist exceeds it.
        				setStatus(PlaylistStatus.STALE);
        			} else {
		        		playlist = playlistLoader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
        			}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before the IOException catch. FileNotFoundException is its
				// subclass, so the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, which
     * carries the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		//If playlist or filename is not set, return error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		//playlistLoader has general usable methods for both loading and saving
        setStatus(PlaylistStatus.SAVING);
		// Replaces the field so a cancel during the save reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
        	try {
        		playlistLoader.save(this, filename);
        		// Status is written before the broadcast, so receivers that call getStatus already
        		// see SAVED.
        		setStatus(PlaylistStatus.SAVED);
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra(FILENAME_PARAM, filename);
        		sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
			}
        }
    }
    
    /**
     * <p>Sets the current status in the SharedPrefs,
     * which can be read by any application component (e.g., Activities) .</p>
     * @param status PlaylistStatus object for the current status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it. commit() writes
        // synchronously, so the value is stored before any broadcast that follows.
        this.status = status;
        //Write the status to the SharedPrefs,
        //which can be read by any application component
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS_PARAM carries the current status, so setStatus must be called before this. A null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_PARAM, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_PARAM, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_PARAM, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }
    
    /**
     * The loader is not marked cancelled while status is SAVING, so a save in progress runs on. An
     * expander that has started or is running is cancelled.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (status != PlaylistStatus.SAVING &&
	        playlistLoader != null &&
	        (playlistLoader.isLoading() || playlistLoader.isSaving())) {
	        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread of the IntentService
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                //load a playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_PARAM);
                long maxAge =
                    intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, 1000 * 60 * 60 * 24); //1 day (24 hours)
                if (filename == null || "".equals(filename)) {
                	//Return error broadcast.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked after the load returns, and it takes precedence over
                	// a loaded playlist.
                	if(cancelled ||
                       (playlistLoader != null && playlistLoader.isCancelled()) ||
                       (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}	else {
                		if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_PARAM, filename);
                                sendBroadcast(broadcastIntent);
                            }
                		} else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, so receivers can
                            // tell a stale copy from a missing or unreadable file.
                            broadcastIntent.putExtra(STATUS_PARAM, status.name());
                            broadcastIntent.putExtra(FILENAME_PARAM, filename);
                            sendBroadcast(broadcastIntent);
                		}
                	}
                }
            } else if (EXPAND_ACTION.equals(action)) {
            	//Expand a playlist
            	setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
            	Playlist playlist = null;
            	Resources res = null;
            	
                // This local shadows the static field. That is why the write below uses the
                // class-qualified name.
                Playlist currentPlaylist =
                    Audio162566_PlaylistManager.getPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing extra gives id 0, which no resource has. Resources.getStringArray
                    // then throws Resources.NotFoundException.
                    int filesResId =
                        intent.getIntExtra(FILES_RES_ID_PARAM, 0);
                    int titlesResId =
                        intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
                    int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
                    int trackTypesResId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
                    String filename =
                        intent.getStringExtra(FILENAME_PARAM);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !("".equals(filename)) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
                	// Checked before any resources are read, so a cancel that arrived earlier
                	// skips the expansion.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                		return;
                	} else if (currentPlaylist != null &&
                               (res = getResources()) != null &&
                               (playlistExpander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id,
                                                         currentPlaylist.title)) != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        if (cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            expander.cancel();
                        }
                        //Copy the playlist's properties to the expander
                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expander.author = currentPlaylist.author;
                        expander.image = currentPlaylist.image;
                        playlist =
                          expander.
                            expand(files,
                              titles,
                              descriptions,
                              trackTypes).
                            build();
                    }
                	// A cancelled expander wins even if build() returned a playlist.
                	if (playlistExpander != null &&
                		(playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Set before the broadcast so receivers calling getPlaylist get the
	                        // expanded playlist.
	                        Audio162566_PlaylistManager.currentPlaylist = playlist;
	                        broadcastIntent.putExtra(PLAYLIST_ID_PARAM, playlist.id);
	                        sendBroadcast(broadcastIntent);
	                	}
	                	// The save follows the EXPANDED broadcast. Status then moves on to SAVING
	                	// and either SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                } else {
            		// There is no current playlist to expand, so the error broadcast carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
            	//save an expanded playlist
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_PARAM);
                // Saves the static current playlist. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
            	//cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * intent is still running. The CANCEL intent is still queued by super and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
            	cancelled = true;
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();   	
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
