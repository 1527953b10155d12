/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action and reporting each outcome by broadcast. Every step
 * records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static helpers can read the last status from any context. A successful load or expand stores the
 * result in the static currentPlaylist, which a later expand uses as its base and a save writes
 * out. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander so the worker's checks see it.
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

public class Audio163078_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and read by the static getters; it is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued, so a CANCEL
		// takes effect while an earlier job is still running on the worker.
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on so the superclass queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a loader that is writing a file is left to finish; otherwise
		// a loader that is still loading or saving is marked cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public Audio163078_PlaylistManager() {
		super("Audio163078_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.action.LOAD".equals(action)) { 
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (fileName!=null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName,maxAgeMilliseconds);	
					// Cancellation is checked first, so a load that still returned a playlist
					// after a cancel is reported as an error and not stored.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else if (playlist!=null) {
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without a cancel keeps the status loadPlaylist set
						// (NOT_FOUND, STALE or ERROR_LOADING) and sends it in the not-loaded
						// broadcast.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so a later setCurrentPlaylist does not change the base
				// during this expansion; baseId is kept for the error broadcasts.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist!=null) {
					final String baseId = basePlaylist.id;
					// Each id names a string-array resource; the four arrays go to expand in the
					// order files, titles, descriptions, types.
					final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a file name other than empty; a null name passes
					// this test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel seen here returns before any expander is created, so the checks
					// below are skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist!=null) {
						final Resources resources = this.getResources();
						if (resources!=null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander!=null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] names = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);

								// The expanded playlist keeps the category, version and
								// source of the base.
								expander.category = basePlaylist.category;
								expander.version = basePlaylist.version;
								expander.source = basePlaylist.source;

								playlist = expander.expand(files, names, descriptions, types).build();
							}
						}
					}
					// The expander's cancel flag wins over a built playlist, so a cancelled
					// expansion never replaces currentPlaylist.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(broadcastIntent);
						}	
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					// No current playlist exists to serve as the base.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);			
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished, was not cancelled and its timestamp is
	 * fresh; every other path returns null with the reason left in status, and a cancel leaves it
	 * at LOADING. The loader goes into the field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before load, so the computed age also counts the time spent loading.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					playlist = null;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					// Example: with the default 86,400,000 ms, a file stamped 25 hours ago has age
					// 90,000,000 and is STALE; a timestamp in the future gives a negative age and
					// is STALE as well; a max age of 0 or less turns the check off.
					if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, which it extends, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last written by setStatus, so it reflects any earlier service instance too;
	 * UNKNOWN is returned when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences!=null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader that wraps it; the loader field is replaced so
	 * onDestroy sees it and, while the status is SAVING, leaves it running. Only a completed save
	 * returns early; a null playlist, a null or empty name or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {	
		if (playlist!=null && fileName!=null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);		
	}

	/**
	 * Stores the status in the field and in shared preferences; commit writes synchronously, so
	 * the stored value is in place before the caller sends the broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name()); 
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the failure status first; the file name
	 * and playlist id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163078.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (fileName!=null) {
			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		}
		if  (playlistId!=null) {
			broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context ) {
		final PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context );
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
}
