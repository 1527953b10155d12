/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. The result is kept in a static field that other classes read and replace.
 * onHandleIntent dispatches LOAD to loadPlaylist, EXPAND to a PlaylistExpander fed from four
 * string-array resources (optionally followed by savePlaylist), and SAVE to savePlaylist. CANCEL
 * is acted on in onStartCommand, which runs on the main thread, so it can stop the loader or
 * expander held in the volatile fields while an earlier intent is still being handled. Every
 * status change goes through setStatus, which writes the in-memory field and the shared preference
 * that the static status queries read.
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

public class Audio163064_PlaylistManager extends IntentService {

	/**
	 * Replaced only by setPlaylist and by a successful LOAD or EXPAND. EXPAND and SAVE read it. It
	 * is static, so every instance of the service shares it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Copy of the last value given to setStatus. onDestroy reads it to spare a running save, and
	 * broadcasts carry its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL. Nothing here clears it, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	public Audio163064_PlaylistManager() {
		super("Audio163064_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers can ask without a
	 * service instance. It gives UNKNOWN when the preference file or the STATUS key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// cancel any running playlistloader or expander
				if(playlistLoader != null) {
					// The loader is cancelled by setting its state field directly, while the
					// expander has a cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation for anything still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// cancel a running playlistloader unless saving, and a running expander
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, i.e. 24 hours, when the caller gives no maximum age.
				long maxAgeMillisecs = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Loading was cancelled: update status & send notification 
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Playlist was not loaded - broadcast with reason for not loading (as encapsulated in PlaylistStatus)
						Intent broadcast = new Intent();
						broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason is whatever loadPlaylist left in status: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						// Playlist was loaded - keep it as the current playlist and broadcast so
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH as set by loadPlaylist, and the shared
							// playlist is replaced only on this path.
							currentPlaylist = playlist;
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpand = false;
				Playlist playlist = null;
				// Works from a local copy, so a concurrent setPlaylist cannot swap the playlist
				// partway through expansion.
				final Playlist theCurrentPlaylist = currentPlaylist;
				if(theCurrentPlaylist != null) {
					final String playlistid = theCurrentPlaylist.id;
	
					// Each array id defaults to 0 when absent, so callers must supply all four
					// resource ids for the arrays to be read.
					int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					boolean saveParam = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeds.
					if(!"".equals(filename) && saveParam) {
						saveAfterExpand = true;
					}
					
					// A cancel that arrived before expansion began is reported at once and nothing
					// is built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theCurrentPlaylist.id);
						return;
					} else if(theCurrentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is given the id and title here, and the description,
							// author and image just below, so the expanded playlist keeps the
							// current one's metadata.
							playlistExpander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = theCurrentPlaylist.description;
								expander.author = theCurrentPlaylist.author;
								expander.image = theCurrentPlaylist.image;
								// Builds a new Playlist from the four parallel arrays. The current
								// playlist object is not modified here.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expanding was cancelled: update status & send notification 
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					} else {
						// Playlist was expanded.
						setStatus(PlaylistStatus.EXPANDED);
						// Keep the expanded playlist as the current playlist and broadcast so
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Save if requested and filename has been specified
						if(saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared playlist holds at this moment. A null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.CANCEL".equals(action)) {
				// no-op as cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename. Success returns early; bad input or
	 * an IOException falls through to the ERROR_SAVING broadcast. The loader is stored in the
	 * field so onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException, with the
	 * status telling which. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();	
		if(playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				final long age = now - playlistLoader.timestamp;
				// A maxAgeMillisecs of zero or less disables the check. With the default 86400000,
				// a timestamp 90000000 ms old gives an age above the limit, so the result is
				// STALE. A timestamp in the future gives a negative age, which is also STALE.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch(FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it; in
				// the other order this clause could never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Uses commit, which writes synchronously, so getStatus called from another component sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		SharedPreferences sharedPrefs = Audio163064_PlaylistManager.this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newstatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
}
