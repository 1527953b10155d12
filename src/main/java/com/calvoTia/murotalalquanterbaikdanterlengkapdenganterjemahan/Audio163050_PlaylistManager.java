/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in private shared
 * preferences, so other components can query progress through the static helpers. The playlist
 * that was loaded or expanded is kept in a static field. An expand request reads that field,
 * builds a new playlist from four string-array resources and can save the result. A cancel intent
 * is handled in onStartCommand on the main thread, so it can flag and cancel the active loader or
 * expander while the worker is still busy. The worker then checks those states after each step.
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

public class Audio163050_PlaylistManager extends IntentService {

	/**
	 * Cancel requests are intercepted in onStartCommand before they are queued, so they take
	 * effect while another request is still being handled.
	 */
	public static final String ACTION_CANCEL                      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME                     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";

	public static final String BROADCAST_PLAYLIST_LOADED          = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_LOAD                       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND                     = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_SAVED          = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR                   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS                      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID                 = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS           = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID                = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a stored playlist: one day
	private static final long DAY_MILLIS                          = 86400000L;

	/**
	 * Name of the private preferences file. The status is stored in it under SHARED_PREFS_STATUS
	 * as the enum constant's name.
	 */
	private static final String SHARED_PREFS                      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager";
	private static final String SHARED_PREFS_STATUS               = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors. It is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is never cleared,
	 * so it stays set for the rest of this instance's life, and a new instance starts with false.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written by setStatus. broadcastError reads it to report the reason
	 * for a failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio163050_PlaylistManager() {
		super("Audio163050_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed load
	 * sets ERROR_LOADING; a cancelled load leaves the status unchanged. A maxAgeMillis of zero or
	 * less skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age. For example, with the default one-day limit of 86400000, a timestamp
				// written 90000000 ms earlier gives that age, which is over the limit, so the
				// result is STALE and null.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the age check is skipped.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed()) {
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
		return result;
	}

	/**
	 * Reads from preferences rather than from an instance, so it works from any component. If the
	 * key is absent it returns UNKNOWN.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads preferences again, so it sees the last status that setStatus committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean result = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING here also covers calls from the expand path. While the status is
			// SAVING, onDestroy does not cancel the store.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					result = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The result stays false when the playlist is null, the filename is null or empty, or save
		// throws an IOException.
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit() rather than apply(), so the value is on disk before the method returns and
	 * getStoredStatus sees it right away.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(SHARED_PREFS_STATUS, status.name());
		    	editor.commit();
		    }
		}
	}

	/**
	 * The status name is the only reason sent, so callers must call setStatus before calling this
	 * method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop a running load (but not a save) and any running expansion
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is running or pending is marked cancelled. A finished loader
			// keeps its state.
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is DAY_MILLIS. Passing zero or a negative
				// value turns off the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander may be left over from an earlier expand in this instance. If it
					// was cancelled, this load is reported as cancelled too.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast goes out, so a
								// receiver that calls getCurrentPlaylist gets the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in the static field. Without one, the error
				// broadcast carries neither a filename nor an id.
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					Playlist playlist = null;
					// Each extra names a string-array resource, and the four arrays are passed
					// together to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// A cancel that arrives before the expander exists ends the request here,
					// without reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander gets the base playlist's id and title, and the
							// lines below copy the rest of its metadata.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.source = basePlaylist.source;
								expander.author = basePlaylist.author;
								expander.image = basePlaylist.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a playlist built by a cancelled expander
					// is neither published nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (playlist != null) {
						// EXPANDED is set before any save. savePlaylist then moves the status to
						// SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							// This broadcast carries the playlist id rather than a filename.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing, see onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker thread is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
