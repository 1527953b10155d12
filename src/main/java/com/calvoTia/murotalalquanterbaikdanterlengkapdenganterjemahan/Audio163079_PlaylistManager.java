/*
 * Loads a playlist from a file, builds the current playlist from string-array resources, and saves
 * it, handling one intent at a time on the IntentService worker thread. onHandleIntent picks the
 * work by action, and every step records its status both in a volatile field and in a private
 * SharedPreferences entry, which the static isLoading, isSaving and isExpanding helpers read from
 * other components. The playlist being worked on lives in a static field: expand and save use it,
 * so a successful load or setCurrentPlaylist must come first. A cancel request is caught in
 * onStartCommand on the main thread, where it sets a flag and marks any running loader or expander
 * cancelled. Results are reported as broadcasts in the default category.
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

/**
 * PlaylistManager is the service responsible for loading, saving and expanding playlists. It
 * broadcasts the results of its work and keeps its current status in the shared preferences.
 */
public class Audio163079_PlaylistManager extends IntentService {
	
	/**
	 * Matched against the intent action in onHandleIntent; CANCEL takes effect only in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.action.CANCEL";
	
	/**
	 * EXTRA_FILENAME is read from request intents and is also put on the LOADED, NOT_LOADED, SAVED
	 * and ERROR broadcasts.
	 */
	public static final String EXTRA_FILENAME = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_FLAG = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers can tell why the work
	 * failed.
	 */
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status is stored in this private preference file under STORAGE_KEY_STATUS, as the enum
	 * constant's name.
	 */
	private static final String PREFERENCES_NAME =
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163079.PlaylistManager";
	private static final String STORAGE_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the loaded or expanded playlist outlives the service instance between intents;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request, and no code here clears it, so it stays set for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio163079_PlaylistManager() {
		super("Audio163079_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when loading finishes, is not cancelled and is fresh; otherwise it
	 * returns null and leaves a status (STALE, NOT_FOUND or ERROR_LOADING) for the caller to
	 * report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		
		try {
			if (storage != null) {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// On cancel no status is set here, so the caller's LOADING remains.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// A maxAge of zero or less turns off the age check. With maxAge 86,400,000 and
					// a timestamp 25 hours old, age is 90,000,000, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if (0 < maxAge && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when none is stored. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STORAGE_KEY_STATUS))
			storedStatus = PlaylistStatus.valueOf(
					sp.getString(STORAGE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return storedStatus;
	}
	
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Success broadcasts SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(p);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so when this call returns, the static helpers in other
	 * components already see the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(STORAGE_KEY_STATUS, status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * EXPANDING also counts as loading and as saving in isLoading and isSaving below.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, but a pending or running load is marked
		// cancelled; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Depending on the action specified in the incoming Intent, the Audio163079_PlaylistManager will
	 * start a loading, saving, or expand type action.
	 */	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// A result is broadcast only if the cancel flag is clear and neither the
					// loader nor the expander reports cancellation; otherwise the outcome is
					// CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (p != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful load.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
						else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the shared playlist; when it is null, ERROR_EXPANDING is
				// broadcast with no id.
				final Playlist playlistInfo = currentPlaylist;
				if (playlistInfo != null) {
					final String internalId = playlistInfo.id;
					// A missing extra defaults to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so if the flag is set, savePlaylist gets
					// null and reports ERROR_SAVING.
					final boolean doSave = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_FLAG, false));
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInfo.id);
						return;
					}
					else {
						if (playlistInfo != null) {
							final Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(
										playlistInfo.id, playlistInfo.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if (expander != null) {
									final String[] files =
											r.getStringArray(filesResId);
									final String[] titles =
											r.getStringArray(titlesResId);
									final String[] descriptions =
											r.getStringArray(descriptionsResId);
									final String[] trackTypes =
											r.getStringArray(trackTypesResId);
									expander.description = playlistInfo.description;
									expander.version = playlistInfo.version;
									expander.author = playlistInfo.author;
									expander.category = playlistInfo.category;
									// The four resource arrays are passed as parallel inputs to
									// expand, and build produces the new Playlist.
									p = expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Cancellation is checked after expansion, so a cancel that arrives during
					// expand throws away the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, internalId);
					}
					else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(i);
							// Saving runs in the same intent after the EXPANDED broadcast, so the
							// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (doSave)
								savePlaylist(p, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, internalId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
