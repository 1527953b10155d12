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
 * <p>Loads, expands and saves playlists
 * in the {@link #onHandleIntent(Intent)}
 * method running on a background thread.</p>
 * <p>
 * The class broadcasts its results to interested components.</p>
 * <p>To get the current playlist instance used by the class's
 * background operations, use
 * {@link Audio163065_PlaylistManager#getCurrentPlaylist()} method.</p>
 */
public class Audio163065_PlaylistManager extends IntentService {
	
	/**
	 * Kept in memory for this instance; setStatus also writes it to shared preferences, so other
	 * components read it through getStatus rather than this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
	 * true it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The {@link Playlist.PlaylistLoader} instance that helps us
	 * load a {@link Playlist} instance from a file or save it to one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The {@link Playlist.PlaylistExpander} instance that helps us
	 * expand the current playlist with tracks from resource arrays.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND_PLAYLIST = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163065.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

	/**
	 * Method returning the last loaded or expanded playlist.
	 * 
	 * @return the last loaded or expanded playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist
	 * from the local file named after the
	 * parameter passed.
	 * 
	 * @param xmlFile
	 * a filename of the file
	 * to load the playlist from
	 * @param maxAgeMillisecs
	 * the maximum age
	 * of playlist to accept, or 0 or less for any age
	 * @return a {@link Playlist} object instance
	 * loaded from a file, or null
	 */
	private Playlist loadPlaylist(String xmlFile, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, xmlFile);
				// A cancelled read returns without setting a status, so the status stays LOADING as
				// set by onHandleIntent. A failed read sets ERROR_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// The clock is read before the file, so read time does not count toward the age.
				// With the default max age of 86400000 ms, a file stamped 90000000 ms earlier is
				// STALE. A timestamp in the future (negative age) is also STALE. A max age of 0 or
				// less skips this check.
				long ageMillisecs = currentTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// Must be caught before IOException because it is a subclass; otherwise a missing
				// file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the given playlist
	 * to a local file.
	 * 
	 * @param playlist
	 * the playlist to save
	 * @param xmlFile
	 * the filename of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String xmlFile) {
		// A null or empty filename, or no playlist, ends in ERROR_SAVING and an error broadcast,
		// with no file written.
		if (playlist == null || xmlFile == null || "".equals(xmlFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, xmlFile);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, xmlFile);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFile, null);
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called before this.
	 */
	private void broadcastError(String xmlFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (xmlFile != null)
			intent.putExtra(EXTRA_FILENAME, xmlFile);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Records the state of this class at the pointed time.
	 * 
	 * It stores this information into
	 * private application preferences.
	 * 
	 * @param status
	 * a {@link PlaylistStatus} instance
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is already updated when the
				// next step or another component reads it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Tests only on the state shared preference value
	 * without care if the last instance of
	 * this class has finished running.
	 * 
	 * @param ctx
	 * the {@link ContextWrapper} instance
	 * @return a boolean value telling if
	 * this class's {@link #status} is
	 * {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests only on the state shared preference value
	 * without care if the last instance of
	 * this class has finished running.
	 * 
	 * @param ctx
	 * the {@link ContextWrapper} instance
	 * @return a boolean value telling if
	 * this class's {@link #status} is
	 * {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests only on the state shared preference value
	 * without care if the last instance of
	 * this class has finished running.
	 * 
	 * @param ctx
	 * the {@link ContextWrapper} instance
	 * @return a boolean value telling if
	 * this class's {@link #status} is
	 * {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves a {@link Playlist} instance
	 * into {@link #currentPlaylist} static field.
	 * 
	 * @param playlist
	 * the {@link Playlist} object instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio163065_PlaylistManager() {
		super("Audio163065_PlaylistManager"); // @see IntentService#IntentService(String)
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    	
    }
	
	@Override
    public void onDestroy() {
		// A save in progress is not cancelled, so the file write is allowed to finish. A pending
		// or running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel(); // stop it cooperatively
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions
	 * of the given intent.
	 * 
	 * @param intent
	 * the intent with action specifying what is the work to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String xmlFile = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a playlist older than 86400000 ms (24 hours) is
				// refused as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (xmlFile == null || "".equals(xmlFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFile, null);
					}
				else {
					final Playlist loadedPlaylist = loadPlaylist(xmlFile, maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) { // broadcast the loaded playlist
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(loadedPlaylist);
								loadedIntent.putExtra(EXTRA_FILENAME, xmlFile);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: for example STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, xmlFile);
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(xmlFile, null);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so every later step uses the same playlist.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					String partialPlaylistId = partialPlaylist.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String xmlFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(xmlFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the id and title of the partial one.
							// Author, info, description and image are copied below.
							expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = partialPlaylist.author;
								expander.info = partialPlaylist.info;
								expander.description = partialPlaylist.description;
								expander.image = partialPlaylist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may be cancelled from onStartCommand or onDestroy while adding
					// tracks. In that case any built result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast for the same reason
							// as after loading.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so a later SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, xmlFile);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				}
				else {
					// There is nothing to expand without a loaded playlist, so the error carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread while the worker may be busy with an earlier intent, so a
	 * cancel takes effect immediately. The intent is still passed on and reaches onHandleIntent,
	 * where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
