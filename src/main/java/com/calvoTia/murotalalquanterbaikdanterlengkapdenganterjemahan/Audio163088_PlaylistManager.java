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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the results.
 */
public class Audio163088_PlaylistManager extends IntentService {
	// No section to define constants

	// No section for enums

	// Section to define static fields
	private static Playlist		currentPlaylist	= null;

	// Section to define static methods
	static Playlist getCurrentPlaylist() {
		// This value is shared by every instance and is written on the worker thread.
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The status is kept in private preferences so other components can read it through these
		// static helpers without a reference to the service.
		SharedPreferences prefs = context.getSharedPreferences ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains ("STATUS")) {
				String name = prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf (name);
			}
		}

		return result;
	}

	static boolean isExpanding (ContextWrapper context) {
		boolean result = false;
		result = getStatus (context) == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus (context);
		result = status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus (context);
		result = status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Section to define fields
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelRequested	= false;
	private volatile Playlist.PlaylistLoader loader			= null;
	private volatile Playlist.PlaylistExpander expander		= null;

	// Section for constructors
	public Audio163088_PlaylistManager() {
		super ("Audio163088_PlaylistManager");
	}

	// No section for property accessors

	// Section for method overrides
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one savePlaylistFile created for writing, so it is left
		// running rather than cancelled.
		if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending()  ||  loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = "";
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.LOAD".equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				filename = intent.getStringExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename is rejected as ERROR_LOADING without touching the
				// loader.
				if (filename != null  &&  ! "".equals (filename)) {
					Playlist playlist = loadPlaylistFile (filename, maxAgeMillisecs);
					// Cancellation can arrive from the main thread while the load runs, so it is
					// checked after the load even when a playlist came back.
					if ( ! cancelRequested  &&  (loader == null  ||  ! loader.isCancelled())  &&  (expander == null  ||  ! expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory (Intent.CATEGORY_DEFAULT);
								// The static playlist is set before sending, so receivers calling
								// getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast (broadcast);
							}
						} else {
							// At this point the status has been set by the attempt to load the playlist. If any error occurred or if the playlist is stale, the reason will be noted in the current status
							final Intent broadcast = new Intent();
							broadcast.setAction ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast (broadcast);
						}
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						// Notify the broadcast receivers that the playlist not loaded...
						broadcastError (filename, null);
					}
				} else {
					// A filename is required
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.EXPAND".equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist parentPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (parentPlaylist != null) {
					// The parent id is kept so the error broadcasts below can name it.
					String parentPlaylistFilename = parentPlaylist.id;
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException for the default 0 or for an unknown id.
					int filesResId = intent.getIntExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFilename = intent.getStringExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Only an empty string turns the save off. A null filename still reads the
					// flag, and savePlaylistFile then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals (expandedPlaylistFilename),
							saveExpandedPlaylist = false;
					if (saveAfterExpanding)
						saveExpandedPlaylist = intent.getBooleanExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, parentPlaylist.id);
						return;
					} else if (parentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander (parentPlaylist.id, parentPlaylist.title);
							if (cancelRequested) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String[] filenames = res.getStringArray (filesResId),
										 titles = res.getStringArray (titlesResId),
										 descrs = res.getStringArray (descrsResId),
										 types = res.getStringArray (typesResId);
								expander.version = parentPlaylist.version;
								expander.description = parentPlaylist.description;
								expandedPlaylist = expander.expand (filenames, titles, descrs, types).build();
							}
						}
					}
					// This is checked first because a cancel during expand may still leave an
					// expanded playlist behind.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, parentPlaylistFilename);
					} else if (expandedPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							// Set before the broadcast for the same reason as in the load branch.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast (broadcast);
						}
						// Saving follows the EXPANDED broadcast and then overwrites EXPANDED with
						// SAVING and SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylistFile (expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, parentPlaylistFilename);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.SAVE".equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				String expandedPlaylistFilename = intent.getStringExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty or missing filename ends in ERROR_SAVING.
				savePlaylistFile (currentPlaylist, expandedPlaylistFilename);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.CANCEL".equals (action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Note that the <code>Intent</code> parameter can be <code>null</code>.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.CANCEL".equals (action)) {
				// IntentService runs onHandleIntent one intent at a time on its worker thread, so
				// a queued CANCEL would only arrive after the running task ends. It is acted on
				// here, on the main thread, and the volatile fields carry it to the worker.
				cancelRequested = true;				// Checked by the tasks as a quick first check before attempting any substantial work
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service whatever start ids are still
				// pending, and onDestroy then cancels the loader and expander again.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand (intent, flags, startId);
	}

	// Methods
	/**
	 * Loads the playlist from the given file and sets the status accordingly (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
	 * 
	 * @param filename
	 * @param maxAgeMillisecs maximum age of the playlist file; zero or less accepts any age
	 * @return the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylistFile (String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load (this, filename);
				// On cancel no status is set here and null is returned, so the caller sees the
				// cancellation. A failure sets ERROR_LOADING.
				if (loader.isCancelled()) {
				} else if (loader.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				} else {
					long playlistAge = 0L,
						 lastModified = loader.timestamp;
					playlistAge = now - lastModified;
					// Zero or less accepts any age. A negative age, meaning a modification time
					// later than now, counts as stale. With the one-day default of 86400000 ms, a
					// file modified 90000000 ms ago is STALE.
					if (maxAgeMillisecs <= 0L  ||  (playlistAge >= 0L  &&  playlistAge <= maxAgeMillisecs)) {
						result = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					} else {
						setStatus (PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Sets the current status of the manager and persists it to the shared preferences.
	 * 
	 * @param newStatus
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editr = prefs.edit();
			if (editr != null) {
				editr.putString ("STATUS", status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editr.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status and, when they are not <code>null</code>, the filename and the playlist id.
	 * <p>The new {@code status} must be set prior to broadcasting the error.</p>
	 * 
	 * @param filename
	 * @param parentPlaylistFilename
	 */
	private void broadcastError (String filename, String parentPlaylistFilename) {
		final Intent broadcast = new Intent();
		broadcast.setAction ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (parentPlaylistFilename != null)
			broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", parentPlaylistFilename);
		sendBroadcast (broadcast);
	}

	private void savePlaylistFile (Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  ! "".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			// Replaces the load loader, which lets onDestroy tell a save apart by the SAVING
			// status.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory (Intent.CATEGORY_DEFAULT);
					broadcast.putExtra ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast (broadcast);
					// Only a successful save returns here. Bad arguments and IOException both fall
					// through to ERROR_SAVING.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

}
