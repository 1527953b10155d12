/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age, EXPAND builds a fuller playlist from four string-array resources,
 * and SAVE writes the current playlist to a file. The playlist produced by LOAD or EXPAND is kept
 * in a static field, so later requests and other code can reach it through the static getter. Each
 * stage writes its status to a field and to private shared preferences, so the static query
 * methods can report progress from any context. Results go out as default-category broadcasts
 * carrying file name, playlist id or status extras.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163077_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance and is shared by LOAD, EXPAND and
	 * SAVE requests handled by different instances.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and polled by the worker thread between steps of LOAD and
	 * EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader is in use, a reading one from loadPlaylist or a writing one from
	 * savePlaylist, so CANCEL and onDestroy can flag it mid-operation.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expandTask;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the value persisted by setStatus, giving UNKNOWN when there are no preferences or no
	 * key yet; a stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager",
				MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains("STATUS")) ) {
			value = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * The field is set first so broadcasts built afterwards carry the new status; commit() writes
	 * synchronously, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is attached so receivers can tell, for example, NOT_FOUND from
	 * ERROR_LOADING; the file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.ERROR"
		);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
				status.name()
		);
		if (fileName != null) {
			errorIntent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
					fileName
			);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
					playlistId
			);
		}

		sendBroadcast(errorIntent);
	}


	public Audio163077_PlaylistManager() {
		super("Audio163077_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, before queuing, so the cancel reaches work the worker
		// thread is already busy with instead of waiting behind it.
		if ( (intent != null) && ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.action.CANCEL".equals( intent.getAction() )) ) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}

			stopSelf();
		}

		// Every intent, CANCEL included, is still queued; the queued CANCEL does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Do not cancel PlaylistLoader when saving.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ( (expandTask != null) && (expandTask.isPending() || expandTask.isRunning()) ) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day; zero or a
				// negative value turns the age check in loadPlaylist off.
				long maxAge = intent.getLongExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);

				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back; an expander left from an
					// earlier EXPAND on this instance also counts.
					if (cancelled || ( (playlistFile != null) && playlistFile.isCancelled() ) || ( (expandTask != null) && expandTask.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
									fileName
							);

							sendBroadcast(loadedIntent);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancelled read.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
								status.name()
						);
						notLoadedIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
								fileName
						);

						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				String origPlaylistId = null;
				if (playlist != null) {
					// Read extras.
					origPlaylistId = playlist.id;
					// A missing id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four resource ids must be supplied.
					int filesResId = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					int titlesResId = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					int descriptionsResId = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					int trackTypesResId = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					String saveFileName = intent.getStringExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"
					);
					// A null file name passes this test, so the flag alone decides; savePlaylist
					// then answers a null name with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(saveFileName) &&
							intent.getBooleanExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
							);

					// Expand.
					Playlist expandedPlaylist = null;
					// Checked before any resources are read so an early cancel costs nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expandTask.cancel();
							}
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander takes id and title in its constructor and category
								// and author here, all copied from the playlist being expanded.
								expandTask.category = playlist.category;
								expandTask.author = playlist.author;
								expandedPlaylist = expandTask
										.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with LOAD, a cancelled expander wins over any playlist it built.
					if ( (expandTask != null) && expandTask.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						playlist = expandedPlaylist;

						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id
							);

							sendBroadcast(loadedIntent);
						}

						// Saving runs after the EXPANDED broadcast, moving the status on to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						// Reports the id of the playlist that was to be expanded, since no
						// expanded playlist exists.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String saveFileName = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"
				);

				// Saves whatever LOAD or EXPAND last stored; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFileName);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing; handled by onStartCommand() instead.
			}
		}
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the stored copy
	 * is fresh; every other outcome returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// Kept in a field so CANCEL and onDestroy can flag this loader while load() is in
		// progress.
		playlistFile = new Playlist.PlaylistLoader();
		try {
			if (playlistFile != null) {
				// Taken before reading, so time spent in load() does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled read leaves the status at LOADING, a failed one sets ERROR_LOADING,
				// and both return null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000 and
					// exceeds it, so STALE is set and null returned; a timestamp in the future
					// gives a negative age and is treated as stale too.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass; in the
			// reverse order this clause would be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Called from both SAVE and EXPAND; a null playlist or a null or empty file name reports
	 * ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if ( (playlistToSave != null) && (fileName != null) && !"".equals(fileName) ) {
			// Set again here because the EXPAND path reaches this method with the status at
			// EXPANDED, and onDestroy relies on SAVING to leave this loader running.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any reading loader in the field with one wrapping the playlist to write.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null) {
				boolean error = false;
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
							fileName
					);

					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();

					error = true;
				}

				// SAVED is broadcast only when save() returned without an IOException.
				if (error) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
