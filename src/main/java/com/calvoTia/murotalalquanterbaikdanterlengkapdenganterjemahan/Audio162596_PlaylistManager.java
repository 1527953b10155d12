/*
 * Runs as a background worker that loads, expands and saves playlists on request and reports every
 * outcome as a broadcast. Work intents are handled one at a time on the worker thread in
 * onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand on the main thread, which
 * raises volatile flags and cancels the current loader or expander task so the worker sees it. The
 * latest playlist is kept in a static field shared across instances, and every status change is
 * written to private shared preferences so other components can query it through readStatus.
 * EXPAND and SAVE act on that current playlist, so a LOAD or earlier EXPAND must have set it.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162596_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist			 currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there. Nothing in this class sets it back to false.
	 */
	private volatile boolean		 cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reads it to fill its
	 * STATUS extra.
	 */
	private volatile PlaylistStatus	 status 		= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the active load or save task so onStartCommand and onDestroy can mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	 loaderTask;
	private volatile Playlist.PlaylistExpander expanderTask;
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String  filename = 
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAgeMillisSecs = 
					intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist  result = loadPlaylist(filename, maxAgeMillisSecs);
					// Checked after loading returns because a cancel can land at any point during
					// the load; a cancelled load reports CANCELLED_LOADING even if a result came
					// back.
					if (cancelled || 
					    (loaderTask != null && loaderTask.isCancelled()) ||
						(expanderTask != null && expanderTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// On success the status stays FRESH, as set by loadPlaylist.
					if (result != null) {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio162596_PlaylistManager.setCurrentPlaylist(result);
							
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
                        }
                    } else {
                    	// A null result without cancellation carries the status loadPlaylist left,
                    	// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
                    	// causes apart.
                    	Intent broadcast = new Intent();
                    	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                    	broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    	sendBroadcast(broadcast);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the expansion works from one playlist even if the
				// static field is replaced meanwhile.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					String  playlistId = srcPlaylist.id;
					// Each of the four array resource ids defaults to 0 when the extra is absent,
					// so callers supply all four.
					int     filesResId = 
						intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int     titlesResId = 
						intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int     descriptionsResId = 
						intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int     trackTypesResId = 
						intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String  filename = 
						intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null filename with the flag
					// set reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!("".equals(filename)) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expanderTask = 
								new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expanderTask.cancel();
							}
							if (expanderTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								
								// The expander takes only id and title in its constructor, so the
								// other metadata is copied across before expanding.
								Playlist.PlaylistExpander expander = expanderTask;
								expander.description = srcPlaylist.description;
	    						expander.author = srcPlaylist.author;
	    						expander.version = srcPlaylist.version;
	    						result = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// The cancel check comes before the result check, so a cancelled expansion is
					// reported as cancelled even when it produced a playlist.
					if (expanderTask != null && expanderTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio162596_PlaylistManager.setCurrentPlaylist(result);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcast);
	                    }
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = 
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loaderTask != null) {
					loaderTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expanderTask != null) {
					expanderTask.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio162596_PlaylistManager() {
		super("Audio162596_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, loaderTask holds the save task, so it is not marked cancelled here.
		if (status != PlaylistStatus.SAVING && 
			loaderTask != null && (loaderTask.isPending() || loaderTask.isRunning())) {
			loaderTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expanderTask != null && (expanderTask.isPending() || expanderTask.isRunning())) {
			expanderTask.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Returns a playlist only when the load succeeds, is not cancelled and is fresh enough;
	 * otherwise null, with the status explaining why. Example: maxAge 86400000 and a file stamped
	 * 90000000 ms before now gives fileAge 90000000, over the limit, so STALE and null. A
	 * timestamp later than now gives a negative age and is also STALE. A maxAge of zero or less
	 * turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisSecs) {
		Playlist playlist = null;
		loaderTask = new Playlist.PlaylistLoader();
		if (loaderTask != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loaderTask.load(this, filename);
				// Status is left unchanged here; onHandleIntent sees the cancellation and sets
				// CANCELLED_LOADING.
				if (loaderTask.isCancelled()) {
					return null;
				}
				if (loaderTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				long fileAge = now - loaderTask.timestamp;
				if (maxAgeMillisSecs > 0 && 
					(fileAge < 0 || fileAge > maxAgeMillisSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loaderTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	 * Writes the playlist through a new loader that replaces loaderTask. A null playlist, a null
	 * or empty filename, or an IOException all fall through to the ERROR_SAVING broadcast; the
	 * return on success skips it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			(filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loaderTask = new Playlist.PlaylistLoader(playlist);
			if (loaderTask != null) {
				try {
					loaderTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preference together; commit writes synchronously, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status first. Filename and playlist id
	 * are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet. The stored string is passed to valueOf, so
	 * it must be a PlaylistStatus name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newValue) {
		currentPlaylist = newValue;
	}
}
