/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast. onStartCommand runs on the main thread and handles cancel
 * requests by flagging the loader or expander that is running, while onHandleIntent dispatches the
 * load, expand and save actions. The loaded or expanded playlist is kept in a static field that
 * later jobs and other classes read. Each setStatus call also writes the status to private
 * SharedPreferences, so other components can query it through getStoredStatus without a reference
 * to the service.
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

public class Audio163042_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_LOADED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_STATUS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_TITLES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_SHARED_PREFS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * These hold the loader and expander of the current job. They are volatile because
	 * onStartCommand and onDestroy read and cancel them on the main thread while onHandleIntent
	 * uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand, and checked by the load and expand branches
	 * before and after their work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and can be read by ACTION_SAVE and
	 * ACTION_EXPAND in later jobs. In this class it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio163042_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * IntentService needs a worker-thread name. The UNKNOWN status is held only in the field and
	 * is not persisted until the first setStatus call.
	 */
	public Audio163042_PlaylistManager() {
		super("Audio163042_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * This runs before the intent is queued, so a cancel reaches a job already running in
	 * onHandleIntent. The cancel intent is still passed to super, and when it reaches
	 * onHandleIntent it does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		if((status != PlaylistStatus.SAVING) && 
				(null != playlistStore) && 
				(playlistStore.isLoading() || 
				 playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != playlistExpander) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE, 
							86400000L);
				// When the filename is null or empty, nothing is loaded and ERROR_LOADING is
				// reported. A null filename also leaves out the filename extra.
				if(null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes precedence,
					// even when a playlist was read.
					if(cancelled || 
					   (null != playlistStore && playlistStore.isCancelled()) ||
					   (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null != playlist) {
						if(null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist collapsedPlaylist = 
					Audio163042_PlaylistManager.getCurrentPlaylist();
				if(null != collapsedPlaylist) {
					final String collapsedPlaylistId =
						collapsedPlaylist.id;
					// These four string-array resource ids are read with getStringArray and passed
					// to expand in the order files, titles, descriptions, types.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 
								0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 
								0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
								0);
					final int typesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
								0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename) && 
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					}
					else if(null != collapsedPlaylist) {
						final Resources resources = getResources();
						if(null != resources) {
							// The expander is built from the collapsed playlist's id and title.
							// The lines below copy its description, author, category and image, so
							// the expanded playlist keeps that metadata.
							playlistExpander = 
								new Playlist.PlaylistExpander(
										collapsedPlaylist.id, collapsedPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if(null != playlistExpander) {
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] types =
									resources.getStringArray(typesResId);

								playlistExpander.description =
									collapsedPlaylist.description;
								playlistExpander.author =
									collapsedPlaylist.author;
								playlistExpander.category = 
									collapsedPlaylist.category;
								playlistExpander.image = 
									collapsedPlaylist.image;

								// A cancel that arrives while expand or build is running is not
								// seen here. It is caught by the isCancelled check that follows.
								playlist =
									playlistExpander.expand(files, titles, descriptions, types).build();
								
							}
						}
					}
					// As with loading, a cancelled expander is reported as cancelled even when a
					// playlist was built.
					if(null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
					else if(null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						if(null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that broadcast before PLAYLIST_SAVED or the error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs. If the playlist or filename
				// is missing, the status moves on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously on the worker
	 * thread, so once it returns, other components reading the preferences see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences =
			getSharedPreferences(Audio163042_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if(null != sharedPreferences) {
			final SharedPreferences.Editor editor =
				sharedPreferences.edit();
			if(null != editor) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is the reason given for the error. The filename and playlist id
	 * extras are added only when non-null, so receivers must not expect either one.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_STATUS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status rather than a service field, so
	 * any ContextWrapper, such as an Activity, can call it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStoredStatus(context);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus pl = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				context.getSharedPreferences(Audio163042_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if(null != sharedPreferences && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
			final String pl1 =
				sharedPreferences.getString(Audio163042_PlaylistManager.PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			pl = PlaylistStatus.valueOf(pl1);
		}
		return pl;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Every other case, including
	 * an IOException from save, falls through to ERROR_SAVING and an error broadcast. The early
	 * return on success skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null != playlist && 
				null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(null != playlistStore) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch(IOException ioExc) {
					ioExc.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when it is fresh; otherwise it returns null and leaves the reason
	 * in status. Example: with maxAgeMillis 86400000 and a timestamp two hours old, the age is
	 * 7200000, which is within the limit, so the result is FRESH. A timestamp in the future gives
	 * a negative age, which counts as STALE unless maxAgeMillis is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if(null != playlistStore) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now =
						System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if(!playlistStore.isCancelled() && 
						!playlistStore.hasFailed()) {
					final long ageMillis = now - playlistStore.timestamp;
					if(maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fileNotFoundExc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioExc) {
				ioExc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
