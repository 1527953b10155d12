/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. The resulting playlist goes into a static field shared with callers. Progress
 * is written as a status name to private SharedPreferences, so other components can poll it
 * through the static helpers. Outcomes and failures go out as broadcasts carrying the filename,
 * the playlist id or the status. A CANCEL intent is caught in onStartCommand, which runs on the
 * main thread, so it can flag the loader or expander while a queued intent is being handled.
 * EXPAND reads whatever currentPlaylist holds, so a LOAD or a setCurrentPlaylist call must come
 * first.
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

public class Audio163051_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives; it is replaced only by a successful LOAD or EXPAND or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last value given to setStatus; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, so a cancel from onStartCommand reaches whichever loader is
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
	 * same instance reports a cancel.
	 */
	private volatile boolean cancelled;
	
	public Audio163051_PlaylistManager () {
		super("Audio163051_PlaylistManager");
	}
	
	/**
	 * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. On cancel the
	 * caller's status is left unchanged; a silent failure sets ERROR_LOADING. A maxAge of zero or
	 * less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(Audio163051_PlaylistManager.this, filename);
				// A cancelled load sets no status here and returns null; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long fileAge = now - loader.timestamp;
						// With the one-day default of 86400000 and a file stamped two days ago,
						// fileAge is 172800000, which exceeds maxAge, so the result is STALE. A
						// timestamp in the future gives a negative age and is also treated as
						// stale.
						if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.getPlaylist(Audio163051_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN when nothing has been stored yet.
	 * valueOf throws if the stored text is not a constant name; setStatus only ever writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String sp_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sp_status);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio163051_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a completed save gives SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean success = false; 
		if (pl != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Replacing the shared loader means onDestroy sees this save loader; onDestroy
					// leaves it alone while the status is SAVING.
					loader = new Playlist.PlaylistLoader(pl);
					if (loader != null) {
						try {
							loader.save(Audio163051_PlaylistManager.this, filename);
							success = true;
							setStatus(PlaylistStatus.SAVED);
							// Send broadcast for interested receivers
							Intent saveBroadcast = new Intent();
							saveBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_SAVED");
							saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							saveBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(saveBroadcast);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (!success ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}		
	}

	/**
	 * Sends the current status name, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename); 
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
		sendBroadcast(errorBroadcast);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// A loader is left untouched during SAVING so a write in progress is not abandoned.
		// Otherwise a pending or running loader is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) { 
			String action = workIntent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// A missing extra gives 86400000 ms, which is 24 hours; zero or a negative value
				// turns off the staleness check.
				long maxAge = workIntent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist pl = loadPlaylist(filename, maxAge);
						// Cancellation is checked after loading returns, through the flag, the
						// loader or an expander left from an earlier EXPAND on this instance. Any
						// of them turns the result into CANCELLED_LOADING, even when a playlist
						// was read.
						if (!cancelled 
								&& (loader == null || !loader.isCancelled()) 
								&& (expander == null || !expander.isCancelled())) {
							if (pl != null) {
								if (pl != null) {
									// Send broadcast for interested receivers
									Intent loadBroadcast = new Intent();
									loadBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_LOADED");
									loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Stored before broadcasting, so receivers calling
									// getCurrentPlaylist get the new playlist.
									currentPlaylist = pl;
									loadBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(loadBroadcast);
								}
							} else {
								// Send broadcast for interested receivers
								Intent notLoadedBroadcast = new Intent();
								notLoadedBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
								notLoadedBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
								notLoadedBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(notLoadedBroadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						// An empty filename is rejected before any file access.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
				// change the source during expansion.
				Playlist sourceplaylist = currentPlaylist;
				int fileUrlsResID = 0;
				int trackTitlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				if (sourceplaylist != null) {
					playlistId = sourceplaylist.id;
					// All four resource ids are required. The default 0 is not a valid resource
					// id, so getStringArray would throw Resources.NotFoundException.
					fileUrlsResID = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					trackTitlesResID = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = workIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so the save flag is read.
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = workIntent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (!cancelled) {
						if (sourceplaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourceplaylist.id, sourceplaylist.title);
								if (cancelled) {
									// A cancel may have arrived before this expander was assigned
									expander.cancel();
								}
								if (expander != null) {
									String[] fileUrls = res.getStringArray(fileUrlsResID);
									String[] trackTitles = res.getStringArray(trackTitlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									// Copies the source's metadata so the expanded playlist keeps
									// the same version.
									expander.version = sourceplaylist.version;
		
									pl = expander.expand(fileUrls, trackTitles, descriptions, trackTypes).build();
								}
							} 
						}
					} else {
						// The expansion is skipped entirely and the method returns, so no EXPANDED
						// or save step follows.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceplaylist.id);
						pl = null;
						return;
					}
					// A cancel that lands during expand() wins, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								// Send broadcast for interested receivers
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, for the same reason as the LOAD
								// path.
								currentPlaylist = pl;
								expandedBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								sendBroadcast(expandedBroadcast);
							}
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist means nothing to expand. The error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do, handled using onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {			
		// onStartCommand runs on the main thread before the intent joins the queue, so CANCEL
		// takes effect at once instead of waiting behind running work. stopSelf leads to
		// onDestroy, which cancels any remaining loader or expander.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are queued as well, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

}
