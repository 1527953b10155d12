/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome by broadcast. Every
 * state change goes through setStatus, which keeps the status in a field and also writes its name
 * to shared preferences, so the static helpers such as isLoading can read it from any context. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a load or
 * setCurrentPlaylist has to come first, or those actions end in an error status. Cancel intents
 * are intercepted in onStartCommand, which sets a volatile flag and marks the running loader and
 * expander cancelled for the worker to notice.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162608_PlaylistManager extends IntentService {
	public static final String PREFS_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";
	
	public static final String PLAYLIST_LOADED_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	/**
	 * broadcastError sends this action for failed or cancelled loads and expansions as well as
	 * saves, with STATUS_EXTRA telling them apart.
	 */
	public static final String PLAYLIST_SAVE_ERROR_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.ERROR";
	
	public static final String PLAYLIST_FILENAME_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as milliseconds; a value of zero or below turns off the age check in loadPlaylist.
	 */
	public static final String MAX_AGE_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these four extras names a string array resource that EXPAND reads with
	 * getStringArray; they default to 0, which is not a valid resource ID, so all four must be
	 * supplied.
	 */
	public static final String FILES_RES_ID_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	public Audio162608_PlaylistManager() {
		super("Audio162608_PlaylistManager");
	}

	public static final String ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.CANCEL";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loaded and is young enough; otherwise it returns
	 * null and the status records why (STALE, NOT_FOUND or ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return ret;
		}
		
		try {
			// Taken before the load so the age is measured from when the request began.
			long start = System.currentTimeMillis();
			store.load(this, filename);
			
			// A cancelled load leaves the status at LOADING; onHandleIntent detects the cancel
			// through store.isCancelled and sets CANCELLED_LOADING itself.
			if (store.isCancelled() || store.hasFailed()) {
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return ret;
			}
			
			// With the one-day default of 86400000 ms and a stored timestamp 25 hours old, age is
			// 90000000, so the playlist is STALE and not returned; a timestamp later than start
			// gives a negative age, which also counts as stale.
			long age = (start - store.timestamp);
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				
			}
			else {
				ret = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return ret;
	}
	
	/**
	 * Reads the status that setStatus persisted, giving UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		String statusStr;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings == null || !settings.contains(PREFS_STATUS_KEY))
			return ret;
		
		statusStr = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		// valueOf needs an exact enum name, which holds because setStatus always writes
		// status.name().
		ret = PlaylistStatus.valueOf(statusStr);
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist ==  null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		
		try {
			store.save(this, filename);
			// SAVED is set only when save returns without an IOException; the success broadcast
			// carries the filename.
			setStatus(PlaylistStatus.SAVED);
			
			// Let the client know we've saved. 
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
			sendBroadcast(intent);
			
		}
		catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings == null)
			return;
		
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		
		editor.putString(PREFS_STATUS_KEY, status.name());
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error message.
		Intent error = new Intent();
		error.setAction(PLAYLIST_SAVE_ERROR_ACTION);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field set by the preceding setStatus call, so receivers see the specific
		// failure status.
		error.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			error.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			error.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running; otherwise an active load or save
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isLoading() || store.isSaving())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		String filename = "";

		/**
		 * Loading
		 */
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
			// Defaults to one day.
			long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist ret = loadPlaylist(filename, maxAge);
			
			// Checked after loadPlaylist returns, so a cancel turns even a successful load into
			// CANCELLED_LOADING with an error broadcast.
			if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ret != null) {
				//
				// Broadcast.
				//
				if (ret != null) {
					Intent loaded = new Intent();
					loaded.setAction(PLAYLIST_LOADED_ACTION);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = ret;
					loaded.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					sendBroadcast(loaded);
				}
			}
			else {
				// Broadcast the status, which indicates whether the file doesn't exist vs not parseable vs too old, etc.
				Intent loaded = new Intent();
				loaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				loaded.putExtra(STATUS_EXTRA, status.name());
				loaded.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
				sendBroadcast(loaded);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist ret = null;
			boolean saveAfterExpanding;
			// Read once so the whole expansion works from one playlist even if setCurrentPlaylist
			// runs meanwhile.
			Playlist source = currentPlaylist;
			
			if (source != null) {
				String originalPlaylistId = source.id;
				Resources res = getResources();
				
				// Add all of the extra parameters.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// A null filename passes the empty-string test, so with the flag set the later
				// savePlaylist call rejects it with ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				
				// Do the work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null && res != null) {
					// Cancel is checked again after assignment because onStartCommand only reaches
					// an expander it can already see in the field.
					builder = new Playlist.PlaylistExpander(source.id, source.title);
					if (cancelled) {
						// A cancel may have arrived before this expander was assigned
						builder.cancel();
					}
					
					if (builder != null) {
						final String[] trackFilenames = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] caseNums = res.getStringArray(trackTypesResId);
						
						// The expanded playlist inherits the source's folder.
						builder.folder = source.folder;
						
						
						// The four arrays are handed to expand together in this order: files,
						// titles, descriptions, track types.
						ret = builder.expand(trackFilenames, titles, descriptions, caseNums).build();
					}
				}

				// Checked after build(), so a cancel during expand() or build() discards the
				// result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				
				else if (ret != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					//
					// Broadcast.
					// Intent "expanded" should be broadcast before intent "save".
					//
					if (ret != null) {
						Intent expanded = new Intent();
						expanded.setAction(PLAYLIST_EXPANDED_ACTION);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the EXPANDED
						// broadcast and before any save, so the saved playlist is the one just
						// announced.
						currentPlaylist = ret;
						expanded.putExtra(PLAYLIST_ID_EXTRA, ret.id);
						sendBroadcast(expanded);
					}
					
					
					//
					// Save.
					//
					if (saveAfterExpanding) {
						// Broadcast intent "save successful" or "error saving" should be sent from this method.
						savePlaylist(ret, filename);
					}
					
				}
				else {
					// Reached when expansion produced no playlist without being cancelled.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else {
				// No current playlist to expand, so the error carries neither filename nor
				// playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}		
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
			
			// Saves whatever playlist is current; a null one ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand(), not on this thread.
		}		
	}

	// Cancel requests are handled here so they take effect while a job is still running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a job is still running; the volatile flag makes it visible to the worker
		// thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still active; the
			// cancel intent itself is still queued by super and ignored in onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
