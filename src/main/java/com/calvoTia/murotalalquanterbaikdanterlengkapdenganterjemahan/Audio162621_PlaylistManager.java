/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome by broadcast. The current
 * status lives in a volatile field and is also persisted in SharedPreferences under "STATUS", so
 * static helpers can query it through any ContextWrapper. The static currentPlaylist is shared
 * state: LOAD and a successful EXPAND replace it, EXPAND reads it as input, and SAVE writes it
 * out, so EXPAND and SAVE need a prior load or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, not in the serial intent queue.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162621_PlaylistManager extends IntentService {

	/**
	 * In-memory mirror of the persisted status; volatile because the worker thread writes it while
	 * onDestroy and broadcastError may read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and stays readable through
	 * getCurrentPlaylist between intents in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread while a LOAD or
	 * EXPAND is running.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel an expansion that is in progress
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Replaced by each load and each save, so a cancel targets whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	public Audio162621_PlaylistManager() {
		super("Audio162621_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist only when loading succeeds and is fresh enough; every other path
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The reference time is taken before loading, so the age is measured against when
				// the request began.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A cancelled load leaves the status as it was (LOADING from the caller), a failed
				// load sets ERROR_LOADING, and both return null.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// stop asap
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default maxAge of 86400000 and a stored timestamp 90000000
					// ms before now, age exceeds maxAge and the result is STALE with null
					// returned; a timestamp in the future (negative age) is treated as stale too,
					// and a maxAge of 0 or less turns the check off.
					long age = now - playlistStore.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when nothing has been stored yet; the stored
	 * text must match a PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusString = settings.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status ends as SAVED and PLAYLIST_SAVED is broadcast with the file name; a
	 * null playlist, a null or empty name, or an IOException all end as ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces the field; onDestroy leaves it running
			// because the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a static getStatus call made right after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field for the STATUS extra, so callers set the failure status first and
	 * then broadcast.
	 */
	private void broadcastError(String fileName, String currentPlayListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (currentPlayListId != null) {
			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", currentPlayListId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load, not a save, is marked cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra the limit is 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					// A cancelled load also returns null, so the cancel check below decides
					// between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					/*
					 * We broadcast only if neither this service, the playlist store nor the playlist expander was cancelled
					 */
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so that setCurrentPlaylist from elsewhere cannot swap the
				// input during the expansion.
				Playlist original = currentPlaylist;
				String originalPlaylistId;
				if (original != null) {
					originalPlaylistId = original.id;
					// Each resource-id extra defaults to 0, which getStringArray cannot resolve,
					// so callers must supply all four arrays.
					int trackFileIdsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsIdsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypeTagsIdsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					boolean saveAfteExpanding = false;
					// A null name still passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(expandedPlaylistFileName)) {
						saveAfteExpanding = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before any work started ends the expansion without
					// creating an expander.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(original.id,
										original.title);
								if (cancelRequested) {
									// A cancel may have arrived before this expander was assigned
									playlistExpander.cancel();
								}
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(trackFileIdsResId);
									String[] titles = resources
											.getStringArray(trackTitlesResId);
									String[] descriptions = resources
											.getStringArray(trackDescriptionsIdsResId);
									String[] trackTypeTags = resources
											.getStringArray(trackTypeTagsIdsResId);
									// The expander constructor takes only the id and title, so the
									// remaining metadata is copied across before expanding.
									playlistExpander.description = original.description;
									playlistExpander.category = original.category;
									playlistExpander.author = original.author;
									playlistExpander.source = original.source;
									expandedPlaylist = playlistExpander.expand(files,
											titles, descriptions, trackTypeTags).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers that read
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (saveAfteExpanding) {
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist; a null currentPlaylist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, whereas onHandleIntent would reach it only after the current job has
			// finished.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		// The intent is still passed to super, so CANCEL is queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
