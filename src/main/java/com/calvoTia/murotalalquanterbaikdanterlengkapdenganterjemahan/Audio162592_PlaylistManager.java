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
 * This service presents an interface for loading, expanding and saving {@link Playlist}s and
 * communicates with the rest of the application via broadcasts.
 */
public class Audio162592_PlaylistManager extends IntentService {

	/**
	 * Currently loaded playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Asynchronous task object so that we can cancel it if need be
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Asynchronous task object so that we can cancel it if need be
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag for cancelling the load operation
	 */
	private volatile boolean cancelled;

	/**
	 * Current playlist status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor
	 */
	public Audio162592_PlaylistManager() {
		super("Audio162592_PlaylistManager");
	}

	/**
	 * Accessor for current playlist
	 *
	 * @return currently loaded playlist or null if none
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it is shared by every instance of this service and outlives
		// onDestroy; it stays null until a LOAD or EXPAND succeeds.
		return currentPlaylist;
	}

	/**
	 * Mutator for setting current playlist
	 *
	 * @param playlist currently loaded playlist or null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Accessor for playlist status values
	 *
	 * @param context context of calling activity
	 * @return playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// With no stored status the answer is UNKNOWN, which none of the
		// isLoading/isSaving/isExpanding checks count as busy.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in setStatus, or readers never see the
		// status written there.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; setStatus only ever stores name(), so values written here round-trip.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (result);
	}

	/**
	 * Static method for checking if {@link Audio162592_PlaylistManager} is currently expanding a
	 * playlist.
	 *
	 * @param context context from the calling Activity
	 * @return true if currently expanding a {@link Playlist}
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static method for checking if {@link Audio162592_PlaylistManager} is currently loading or expanding a
	 * playlist.
	 *
	 * @param context context from the calling Activity
	 * @return true if currently loading or expanding a {@link Playlist}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static method for checking if {@link Audio162592_PlaylistManager} is currently saving or expanding a
	 * playlist.
	 *
	 * @param context context from the calling Activity
	 * @return true if currently persisting or expanding a {@link Playlist}
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Only a loader that is reading is flagged cancelled on destroy; while status is SAVING
		// the loader holds a write and is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param intent intent from the calling activity
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Status is persisted before the work starts so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);

				// This action must have a filename specified
				String filename = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");

				// Maximum age of the playlist that will be used
				long maxage = intent.getLongExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// The default maximum age of 86,400,000 ms is 24 hours, and a value of 0 or less
				// turns the age check off. A null or empty filename skips loading and reports
				// ERROR_LOADING.
				if (filename != null && !("".equals(filename))) {
					Playlist result = loadPlaylist(filename, maxage);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
								filename);
						this.sendBroadcast(broadcastIntent);
					} else if (result != null) {
						// Send out a broadcast message that the playlist has been
						// loaded, including the filename it was loaded from
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist is published before the broadcast so receivers calling
						// getCurrentPlaylist see it; status stays FRESH.
						currentPlaylist = result;

						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
								filename);

						this.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// EXPAND builds on the playlist from an earlier LOAD or EXPAND; with none, it
				// reports ERROR_EXPANDING without an id.
				setStatus(PlaylistStatus.EXPANDING);

				// The currently loaded playlist is the base of the expansion
				Playlist base = currentPlaylist;

				if (base != null) {
					Playlist result = null;

					// All four resource ids are required: getStringArray on the default 0 throws
					// Resources.NotFoundException out of this handler.
					int filesResID = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResID = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResID = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					// Lists of values from resources used to compose the track data
					String[] desc = null;
					String[] types = null;
					String[] titles = null;
					String[] files = null;

					// cancelled is set on the main thread by onStartCommand; it is volatile so
					// this worker thread sees it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							// Initialize expander with playlist metadata information
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}

							if (expander != null) {
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								desc = resources.getStringArray(descResID);
								types = resources.getStringArray(typesResID);

								// Copy the remaining metadata from the base playlist
								expander.author = base.author;
								expander.version = base.version;

								// No need to check validity of result because code below handles NULL
								// outcome adequately.
								result = expander.expand(files, titles, desc, types).build();
							}
						}
					}

					// An expander cancelled during expand or build takes precedence over
					// whatever result it returned.
					if (expander == null || !expander.isCancelled()) {
						if (result == null) {
							// Error occurred
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, base.id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							// Send out a broadcast message that the playlist has been
							// expanded. In principle the playlist should always exist
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the base before the broadcast, so
								// the base is no longer reachable through getCurrentPlaylist.
								currentPlaylist = result;

								broadcastIntent.putExtra(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
										result.id);

								this.sendBroadcast(broadcastIntent);
							}

							// Save the expanded playlist if that was requested
							if (save) {
								// Saving comes after the EXPANDED broadcast, so the final stored
								// status is SAVED or ERROR_SAVING rather than EXPANDED.
								this.savePlaylist(result, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Method for reading a {@link Playlist} object from persistent storage
	 *
	 * @param filename  filename of storage
	 * @param maxlength how long to accept caches of old playlists in milliseconds
	 * @return new {@link Playlist} object or null if an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxlength) {

		Playlist result = null;
		long now;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the read. Example: a timestamp 25 hours old gives diff
				// 90,000,000 > 86,400,000, so the status is STALE and null is returned.
				now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled read leaves status at LOADING and returns null; a failed read sets
				// ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;

					// A negative diff means a timestamp in the future and is treated as stale too.
					if (maxlength > 0 && (diff < 0 || diff > maxlength)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first; a missing file maps to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	/**
	 * Method to commit a playlist to persistent storage
	 *
	 * @param playlist the playlist to save
	 * @param outpath  output file, if null, no file name specified
	 */
	private void savePlaylist(Playlist playlist, String outpath) {
		if (playlist != null && outpath != null && !("".equals(outpath))) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in loader so CANCEL can flag it and onDestroy can recognise a
			// save in progress.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, outpath);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that the playlist was saved successfully.
					// Include file name so app can record what was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
							outpath);
					this.sendBroadcast(broadcastIntent);

					// Returning here is what keeps a successful write from reaching the error
					// report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty path, or a failed write; outpath may be
		// null in the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outpath, null);
	}

	/**
	 * Mutator for updating class status variable and shared preferences
	 *
	 * @param playlistStatus new playlist status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		// Save playlist reading status into common preferences
		SharedPreferences prefs = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows; this runs on the worker thread, where blocking is acceptable.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message carrying the current status
	 *
	 * @param filename filename being used to indicate the error condition
	 * @param id       playlist ID being used to indicate the error condition
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this method.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (id != null) {
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}

		sendBroadcast(intent);
	}

	/**
	 * Handle call to cancel operations
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We are basically looking for the cancel action to
		// perform any action. All other actions are performed
		// by the onHandleIntent() method above.
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may still be busy, so
			// CANCEL acts here rather than waiting in the queue behind the current work.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// This flag is never cleared in this class.
				cancelled = true;

				if (loader != null) {
					// Cancel any outstanding read or write task
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					// Cancel any outstanding expansion
					expander.cancel();
				}

				// Terminate the service
				this.stopSelf();
			}
		}

		// Pass Intent to IntentService to handle any default actions
		return (super.onStartCommand(intent, flags, startId));
	}
}
