/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a saved playlist file
 * and checks its age, an expand intent rebuilds the current playlist from string-array resources,
 * and a save intent writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other classes can poll it through the static
 * getStatus, isLoading, isExpanding and isSaving helpers. Results go out as broadcasts. A
 * successful load or expand stores the playlist in a static field before broadcasting, so
 * receivers can fetch it with getCurrentPlaylist.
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

public class Audio162594_PlaylistManager extends IntentService {

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	public static final String KEY_STATUS							= "STATUS";

	private static final String PREFS_NAME							= "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162594.PlaylistManager";

	private static final String ACTION_PREFIX				  =	   "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162594.PlaylistManager.action.";

	public static final String ACTION_CANCEL						= ACTION_PREFIX + "CANCEL";
	public static final String ACTION_LOAD 							= ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND						= ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE							= ACTION_PREFIX + "SAVE";

	public static final String BROADCAST_PREFIX				  =	  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162594.PlaylistManager.broadcast."; 

	public static final String BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX					=	  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra."; 

	public static final String EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME							= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives each service instance for as long as the process lives and is shared
	 * with the package through the getter and setter.
	 */
	private static Playlist currentPlaylist							= null;

	/**
	 * These four are volatile because onStartCommand and onDestroy write or read them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader					= null;
	private volatile Playlist.PlaylistExpander expander			= null;
	private volatile PlaylistStatus status							= PlaylistStatus.UNKNOWN;	
	private volatile boolean cancelled									= false;	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio162594_PlaylistManager() {
		super("Audio162594_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise returns the last value written
	 * by setStatus.
	 */
	static PlaylistStatus getStatus( ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( settings != null && settings.contains(KEY_STATUS)) 
			stat = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		return stat;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If the loader is busy we cancel it unless we are saving.
		if( status != PlaylistStatus.SAVING && loader != null &&  (loader.isLoading() || loader.isSaving()) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A pending expander is cancelled too, not only a running one, so that an expand started
		// later stops at once.
		if (expander != null && (expander.isRunning()|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a long load or expand is still running in onHandleIntent. The intent is
		// still passed to super and queued, and onHandleIntent ignores it.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if( loader != null ) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null ) 
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {

			// ACTION_CANCEL is handled in onStartCommand().

			final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {

				setStatus(PlaylistStatus.LOADING);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if( filename != null && ! "".equals(filename) ) {
					//	Reminder that intent.getStringExtra returns null if key not found

					Playlist playlist = loadPlaylist( filename, maxAgeMillis ); 

					// The playlist is reported only if no cancel came from any of the three
					// sources: the service flag, the loader or the expander. The LOADED broadcast
					// does not change the status, because loadPlaylist has already set FRESH.
					if( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) ) {
						if( playlist != null ) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending the broadcast so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);		
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						} else  {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING if the loader was cancelled.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ( ACTION_EXPAND.equals(action) ) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;

				// Expanding needs a playlist that was already loaded or set. Its id, title,
				// author, info, description and image carry over to the expanded one.
				Playlist oldPlaylist = getCurrentPlaylist();

				if( oldPlaylist != null ) {
					playlistId = oldPlaylist.id;
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This snapshot lets the result check below tell a cancel that came before
					// expanding from one that came during it.
					boolean cancelledBeforeExpanding = cancelled;

					if( cancelledBeforeExpanding ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if( oldPlaylist != null ) {
						Resources res = getResources();
						if( res != null ) {
							expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if( expander != null ) {
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);							


								expander.author = oldPlaylist.author;								
								expander.info = oldPlaylist.info;
								expander.description = oldPlaylist.description;
								expander.image = oldPlaylist.image;

								// The four arrays are passed side by side to expand, and build
								// returns the new Playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} 
						}
					} 

					// The checks run in this order: an early cancel, then a cancel during
					// expansion, then success, and otherwise ERROR_EXPANDING.
					if( cancelledBeforeExpanding ) {
						// Already reported above.
					} else if( (( expander != null && expander.isCancelled())) ) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( playlist != null ) { 
						setStatus(PlaylistStatus.EXPANDED);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						if( playlist != null) {
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}

						// On a save the status moves from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, and the EXPANDED broadcast has already gone out.
						if( saveAfterExpanding )
							savePlaylist(playlist, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 

				} else { // The old playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 

			} else if ( ACTION_SAVE.equals(action) ) {

				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if ( ACTION_CANCEL.equals(action) ) {
				// Nothing to do. Handled when received via onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. STALE, NOT_FOUND, ERROR_LOADING and a
	 * cancelled load all return null.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();

				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to map to NOT_FOUND rather than ERROR_LOADING.
				loader.load(this, filename);

				if( !loader.isCancelled() && !loader.hasFailed() ) {
					long age =  (currentTimeMillis - loader.timestamp);
					// A maxAgeMillis of zero or less turns off the check. A negative age, meaning
					// the timestamp is in the future, counts as stale. Example: with the default
					// 86400000 and a file saved 90000000 ms ago, the age exceeds the limit, the
					// status becomes STALE and null is returned.
					boolean tooOld = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
					if(  tooOld )
						setStatus(PlaylistStatus.STALE);
					else {
						// Status stays LOADING when open left the loader cancelled.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if( loader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename ) {
		if( playlist != null && filename != null && ! "".equals(filename) )  {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means that onDestroy sees this saving loader and, while the
			// status is SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if( loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} 
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves broadcastError and onDestroy in this instance. commit writes synchronously,
	 * so getStatus reads the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			} 
		} 
	}

	/**
	 * The current status name tells receivers which failure occurred. The filename and playlist id
	 * are added only when they are known.
	 */
	private void broadcastError( String filename, String id ) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) 
			i.putExtra(EXTRA_FILENAME, filename);
		if( id != null ) 
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(i);
	}

}
