/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through broadcasts carrying the filename, the playlist
 * ID or the status name. A loaded or expanded playlist is kept in a static field that other
 * classes in the package read and replace, so expand and save both act on whatever a load or an
 * earlier expand left there. Every status change is also written to private shared preferences, so
 * callers can poll progress through the static isLoading, isExpanding and isSaving checks. A
 * cancel request arrives through onStartCommand on the main thread. It sets a volatile flag and
 * marks the active loader or expander as cancelled, and the worker checks these between steps.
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

public class Audio163073_PlaylistManager extends IntentService
{
	
	//
	// CONSTANTS
	//
	
	public final static String ACTION_LOAD =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.CANCEL";
	/**
	 * Sent with EXTRA_FILENAME after a load succeeds; the playlist itself is read through
	 * getCurrentPlaylist, not from the intent.
	 */
	public final static String PLAYLIST_LOADED_BROADCAST =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after a successful expand, with EXTRA_PLAYLIST_ID set to the ID of the new playlist.
	 */
	public final static String PLAYLIST_EXPANDED_BROADCAST =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Optional (only sent after saving) */
	public final static String PLAYLIST_SAVED_BROADCAST =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Optional. Always associated with PlaylistStatus extra */
	public final static String PLAYLIST_NOT_LOADED_BROADCAST =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent with the status name, plus the filename or the original playlist ID when known, for
	 * failed or cancelled loads, expands and saves.
	 */
	public final static String PLAYLIST_ERROR_BROADCAST =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.ERROR";
	/**
	 * Read by load and save, and by expand for its optional save afterwards.
	 */
	public final static String EXTRA_FILENAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	/**
	 * This and the next three extras are resource IDs of string arrays; each defaults to 0 when
	 * absent and is passed to Resources.getStringArray during expand.
	 */
	public final static String EXTRA_FILES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** (boolean) Whether to save the playlist after expanding it */
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Set in the PLAYLIST_NOT_LOADED_BROADCAST and error broadcasts */
	public final static String EXTRA_PLAYLIST_STATUS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	/** Optional */
	public final static String EXTRA_PLAYLIST_ID =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	/** Specifies the maximum age of the playlist (in milliseconds) before it
	    is considered stale. Defaults to one day. */
	public final static String EXTRA_MAX_AGE_MILLISECS =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/*package*/ final static String PLAYLIST_STORAGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager";
	
	
	//
	// PROPERTIES
	//
	
	/** Current playlist */
	private static Playlist currentPlaylist = null;
	
	/** To keep track of current playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** For loading and saving playlists */
	private volatile Playlist.PlaylistLoader store;
	
	/** For expanding playlists */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Whether a cancel was requested */
	private volatile boolean cancelled;
	
	
	//
	// IMPLEMENTATION METHODS
	//
	
	/*package*/ static Playlist getCurrentPlaylist()
	{
		// Returns the playlist last set by a successful load or expand, or by setCurrentPlaylist;
		// it stays null until one of these runs.
		return currentPlaylist;
	}
	
	/**
	 * Loads a stored playlist.
	 * 
	 * @param filename  Filename of the stored playlist
	 * @param maxAge  (long) Maximum age, in milliseconds, before the stored
	 *   playlist is considered stale. 0 or less means no limit.
	 * @return  The playlist that was loaded, or null if none was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Assigned to the shared field before loading, so a cancel from onStartCommand or
		// onDestroy can reach this loader mid-load.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before load, so the time spent reading is not counted in the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				store.load(this, filename);
				// On cancel no status is set here, so it stays as the caller left it (LOADING),
				// and null is returned. A failure sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// Example: with maxAge 86400000, a playlist stamped 90000000 ms ago is STALE.
					// A timestamp in the future (negative age) is also STALE, while a maxAge of 0
					// or less accepts any age.
					if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell an absent playlist from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * @param referrer  (ContextWrapper) Context from which this method
	 *   is called (usually the calling activity)
	 */
	/*package*/ static PlaylistStatus getStatus(ContextWrapper referrer)
	{
		// Reads the status last persisted by setStatus, from any run of the service; UNKNOWN when
		// nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = referrer.getSharedPreferences(PLAYLIST_STORAGE, Context.MODE_PRIVATE);
		// Enum valueOf throws IllegalArgumentException if the stored name matches no
		// PlaylistStatus constant.
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist under filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null &&
			filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write and is published in the shared field;
			// onDestroy leaves it alone while status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
	
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved playlist
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
					error = true;
				}
			} else
				return;
		} else
			error = true;
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The volatile field feeds this instance's broadcasts, while the preferences copy feeds
		// the static queries made from other components.
		status = newStatus;
		
		// Save new status to Shared Preferences as well
		SharedPreferences sp = getSharedPreferences(PLAYLIST_STORAGE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast; this blocking is acceptable because callers run on the worker thread.
				e.commit();
			}
		}
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper referrer)
	{
		return (getStatus(referrer) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isLoading(ContextWrapper referrer)
	{
		// EXPANDING counts as loading, so isLoading is true during both a load and an expand.
		PlaylistStatus status = getStatus(referrer);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isSaving(ContextWrapper referrer)
	{
		// EXPANDING also counts as saving, so during an expand isLoading and isSaving are both
		// true.
		PlaylistStatus status = getStatus(referrer);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the volatile field, so callers set the failing status before
		// calling this.
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcast);
	}
	
	
	//
	// BASE CLASS OVERRIDES
	//
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when status is not SAVING, so a running save is left to
		// finish even as the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
			store != null &&
			(store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	public Audio163073_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Audio163073_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; passing 0 or less accepts a stored
				// playlist of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default is 1 day
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals (the flag, a cancelled loader or a cancelled
					// expander) turns the result into CANCELLED_LOADING, even if a playlist was
					// read.
					if (!cancelled &&
						(store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Loaded a stored playlist
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							// Loading this playlist failed. Broadcast the error
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast the error
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast the error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept so error broadcasts can name the playlist being expanded, because the
					// local playlist is later replaced or nulled.
					String origPlaylistID = playlist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the boolean extra and a non-empty filename; a
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (!cancelled) {
						if (playlist != null) {
							Resources r = this.getResources();
							if (r != null) {
								// Seeded with the current playlist's id and title; its
								// description, author and info are copied over below.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if (expander != null) {
									// The four arrays come from the resource IDs in the intent and
									// are handed to expand together.
									String[] tracks = r.getStringArray(filesResID),
											 titles = r.getStringArray(titlesResID),
											 descriptions = r.getStringArray(descriptionsResID),
											 types = r.getStringArray(trackTypesResID);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.info = playlist.info;
									// The built playlist replaces only the local reference;
									// currentPlaylist keeps the original until the expand is
									// confirmed below.
									playlist = expander.expand(
										tracks, titles, descriptions, types).build();
								} else
									playlist = null;
							} else {
								playlist = null;
							}
						} else
							playlist = null;
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the error
						broadcastError(null, origPlaylistID);
						
						return;
					}
					
					// An expander cancelled during or after expand discards its result with
					// CANCELLED_EXPANDING.
					if (expander == null ||
						!expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								// Pass playlist ID for matching with the
								// previously saved playlist
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								sendBroadcast(broadcast);
							}
							
							// Saving runs only after the EXPANDED broadcast, and moves status on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// Broadcast the error
							broadcastError(null, origPlaylistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the error
						broadcastError(null, origPlaylistID);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast the error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist when its inputs are valid; an invalid
				// request therefore goes from SAVING straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, which is null if nothing has been loaded
				// or expanded yet.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while onHandleIntent may be busy on the worker, which is
				// why the fields touched here are volatile.
				cancelled = true;

				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Asks the service to stop; onDestroy then repeats the cancellation of the loader
				// and expander.
				stopSelf();
			}
		}
		
		// The base class still queues the cancel intent, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
