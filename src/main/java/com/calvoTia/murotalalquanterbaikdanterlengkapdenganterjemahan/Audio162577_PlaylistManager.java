/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a broadcast. Progress is kept as a PlaylistStatus that setStatus also persists in private
 * shared preferences, so other components can query it through the static helpers even after the
 * service stops. ACTION_CANCEL is handled at once in onStartCommand on the main thread, which sets
 * the cancelled flag and cancels whichever loader or expander is in progress; other actions are
 * queued to onHandleIntent. A successful load or expand puts the playlist in a static field, and
 * ACTION_EXPAND and ACTION_SAVE both work on that field, so one of those steps must come first.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162577_PlaylistManager extends IntentService {

	/** Actions. */
	public static final String ACTION_LOAD   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand as soon as it arrives rather than in queue order.
	 */
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.CANCEL";

	/** Intent extras. */
	public static final String EXTRA_FILENAME              = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	/**
	 * A long; when absent, the load uses one day (86400000 ms), and a value of zero or less turns
	 * off the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four ids name string-array resources read during expansion; a missing extra becomes 0.
	 */
	public static final String EXTRA_FILES_RES_ID          = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID         = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus constant name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS                = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID           = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcasts. */
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when the load ran but produced no playlist, with EXTRA_STATUS giving the reason.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR               = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.ERROR";

	/** Shared preferences. */
	public static final String PREF_PLAYLISTMANAGER = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager";
	/**
	 * Key inside the PREF_PLAYLISTMANAGER preferences whose value is a PlaylistStatus name.
	 */
	public static final String PREF_STATUS          = "STATUS";

	/** Playlist current in memory. */
	private static Playlist currentPlaylist;

	/** Flag to cancel the task. */
	private volatile boolean cancelled;
	
	/** Playlist store. */
	private volatile Playlist.PlaylistLoader playlistStore;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Create a new service instance.
	 */
	public Audio162577_PlaylistManager() {
		// The name given to the service's worker thread.
		super("Audio162577_PlaylistManager");
	}

	/**
	 * Get {@link #currentPlaylist}.
	 * @return {@link #currentPlaylist}.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance and is shared with every caller
		// in the same process.
		return Audio162577_PlaylistManager.currentPlaylist;
	}

	/**
	 * Set {@link #currentPlaylist}.
	 * @param aPlaylist {@link #currentPlaylist}.
	 */
	static void setCurrentPlaylist(final Playlist aPlaylist) {
		Audio162577_PlaylistManager.currentPlaylist = aPlaylist;
	}

	/**
	 * Load the playlist.
	 * @param aFileName the name of the file.
	 * @param aMaxAgeMillisecs the maximum allowed age in milliseconds.
	 * @return the playlist.
	 */
	private Playlist loadPlaylist(final String aFileName, final long aMaxAgeMillisecs) {
		// Returns null when the load is cancelled, fails, is stale, or the file is missing or
		// unreadable. On cancel the status is left unchanged, so it stays at LOADING
		// from the caller.
		Playlist positions = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, aFileName);
				// A cancelled load sets no status here; only a failed one records ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Cancelled or failed: no playlist
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - playlistStore.timestamp;
					// Example: with a max age of 86400000 and a timestamp 100000000 ms before now,
					// age 100000000 exceeds the limit and gives STALE. A timestamp later than now
					// gives a negative age, which is also STALE.
					if (aMaxAgeMillisecs > 0 && (age < 0 || age > aMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						positions = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return positions;
	}

	/**
	 * Get the status stored in the shared preferences.
	 * @param aContextWrapper a context wrapper.
	 * @return the status stored in the shared preferences.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper aContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = aContextWrapper.getSharedPreferences(PREF_PLAYLISTMANAGER, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// The stored string is a constant name written by setStatus, turned back into the enum
			// with valueOf.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Save the playlist and broadcast the result.
	 * @param aPlaylist the playlist.
	 * @param aFileName the filename.
	 */
	private void savePlaylist(final Playlist aPlaylist, final String aFileName) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if (aPlaylist != null && aFileName != null && !"".equals(aFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader so onDestroy checks the one doing this save.
			playlistStore = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, aFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, aFileName);
					sendBroadcast(intent);
					// Returning here keeps the error status and error broadcast below for failure
					// paths only.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFileName, null);
	}

	/**
	 * Set the status and store it in the shared preferences.
	 * @param aStatus the status to set.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		// The in-memory copy feeds broadcastError, and the persisted copy feeds the static is...
		// queries.
		status = aStatus;
		final SharedPreferences preferences = getSharedPreferences(PREF_PLAYLISTMANAGER, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, aStatus.name());
				// commit() writes synchronously, so the stored status is already updated before
				// any broadcast sent after this call.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param aFilename a filename (optional).
	 * @param aPlaylistId a playlist id (optional).
	 */
	private void broadcastError(final String aFilename, final String aPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null) {
			intent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * @param aContextWrapper a context wrapper.
	 * @return true if the stored status is {@link PlaylistStatus#EXPANDING}, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper aContextWrapper) {
		// Reads the persisted value, so it reflects the last status any instance recorded, even if
		// no service is running.
		return getStoredStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param aContextWrapper a context wrapper.
	 * @return true if the stored status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper aContextWrapper) {
		final PlaylistStatus status = getStoredStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param aContextWrapper a context wrapper.
	 * @return true if the stored status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper) {
		final PlaylistStatus status = getStoredStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so stopping the service does not
		// mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Only an expander that has not finished is cancelled.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent aIntent) {
		if (aIntent != null) {
			final String action = aIntent.getAction();

			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
					
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller sends no max age.
				final long maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel through the service flag, the loader or the expander all turn this
					// request into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded playlist
								final Intent intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver can fetch it at once
								// with getCurrentPlaylist.
								Audio162577_PlaylistManager.setCurrentPlaylist(playlist);
								intent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intent);
							}
						} else {
							// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						}
					} else {
						// Overwrites the LOADING status that loadPlaylist leaves in place on a
						// cancelled load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is treated as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// Expand the playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist an earlier load or expand stored; without one
				// this request ends in ERROR_EXPANDING.
				final Playlist thePlaylist = currentPlaylist;
				if (thePlaylist != null) {
					final String playlistId = thePlaylist.id;
					// getStringArray throws Resources.NotFoundException for an id that is not a
					// string-array resource, so all four ids must be supplied.
					final int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename gives false whatever the flag says, while a
					// missing filename with the flag true gives true, and savePlaylist then
					// rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist positions = null;
					// The cancelled flag stays true for the rest of this instance's life, so it
					// also stops any later intents this instance handles.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					} else if (thePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field so a cancel arriving during expand can reach
							// it.
							playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = thePlaylist.description;
								playlistExpander.author = thePlaylist.author;
								playlistExpander.version = thePlaylist.version;
								// The expander builds a new playlist carrying the original id,
								// title, description, author and version.
								positions = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (positions != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (positions != null) {
							// Return the playlist
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the one loaded earlier.
							Audio162577_PlaylistManager.setCurrentPlaylist(positions);
							intent.putExtra(EXTRA_PLAYLIST_ID, positions.id);
							sendBroadcast(intent);
						}
						// Runs after the EXPANDED broadcast, so listeners get
						// BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR as a second message.
						if (saveAfterExpanding) {
							savePlaylist(positions, filename);
						}
					} else {
						// Reached when there are no resources or when expand and build produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Save the playlist
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so the status reads SAVING even if savePlaylist rejects its inputs; it
				// then moves to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment, which may come from a load or
				// an expand.
				savePlaylist(currentPlaylist, filename);
			// Cancellation is handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {
		// Runs on the main thread when the intent arrives, while onHandleIntent may still be busy
		// with an earlier intent.
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Read by onHandleIntent on the worker thread; the field is volatile so that
				// thread sees the change.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping triggers onDestroy, which again cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		// Cancel intents are also passed to super and queued, where onHandleIntent does nothing
		// with them.
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}
	
}
