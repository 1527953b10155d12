/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reports each
 * outcome as a broadcast, and records progress as a status name in private shared preferences.
 * onHandleIntent runs LOAD, EXPAND and SAVE intents one at a time. LOAD fills the static current
 * playlist from a file through Playlist.PlaylistLoader. EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander, using the current playlist as a
 * template, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand, so it can
 * flag a running loader or expander while another intent is still being handled, and other
 * components read progress through readStatus and its helpers.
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

public class Audio162597_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set by a CANCEL intent. Nothing here clears it, so it stays set for the rest of this
	 * instance's life and makes later LOAD and EXPAND intents report a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance and stays reachable through
	 * getCurrentPlaylist. Only a successful LOAD or EXPAND replaces it, and SAVE writes whatever
	 * it holds.
	 */
	private static Playlist currentPlaylist;
	
	public Audio162597_PlaylistManager() {
		super("Audio162597_PlaylistManager");
	}
	
	/**
	 * Returns null if the load is cancelled, fails, finds no file or finds a stale file. A cancel
	 * leaves the status as LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED from the main thread.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlist;
		}
		
		try {
			// Age is measured from the start of the load. With the one-day default of 86400000 ms,
			// a file stamped two days earlier has an age of 172800000, so the load returns null
			// with status STALE. A timestamp in the future gives a negative age and is also
			// treated as stale.
			long dateNow = System.currentTimeMillis();
			playlistStore.load(this, fileName);
			
			// A cancelled load returns null without touching the status, so onHandleIntent can
			// still report CANCELLED_LOADING.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long fileDate = playlistStore.timestamp;
			long age = dateNow - fileDate;
			// A maxAge of zero or less disables the staleness check.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist list, String fileName) {
		// An empty or null name fails before any loader is made. The error broadcast then carries
		// ERROR_SAVING and, for a null name, no file name extra.
		if ((list == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(list);
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent parms = new Intent();
			// Sent only after save returned without throwing, so receivers can rely on the file
			// being written.
			parms.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			parms.addCategory(Intent.CATEGORY_DEFAULT);
			parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(parms);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component right after
		// this returns sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent parms = new Intent();
		parms.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.ERROR");
		parms.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current field value, so every caller sets the failure status
		// before calling this.
		parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(parms);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
		// reach a loader or expander that onHandleIntent is busy with. The CANCEL intent is still
		// passed to super and later reaches an empty branch in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is left to run on.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day in milliseconds. A value of zero or less turns
			// the staleness check off.
			long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    		86400000L);
			Playlist loaded = null;
			
			if ((fileName != null) && (! "".equals(fileName))) {
				loaded = loadPlaylist(fileName, maxAge);
				
				// A cancel can show up in the flag, the loader state or the expander, and any one
				// of them wins over a loaded result.
				if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) ||
					((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (loaded == null) {
					// STATUS tells receivers whether the file was STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent parms = new Intent();
					parms.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					parms.addCategory(Intent.CATEGORY_DEFAULT);
					parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
					parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(parms);
				} else if (loaded != null) {
					Intent parms = new Intent();
					parms.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_LOADED");
					parms.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed or stale load
					// leaves the previous one in place.
					currentPlaylist = loaded;
					parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(parms);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND needs an earlier LOAD or setCurrentPlaylist. Without a template it fails with
			// ERROR_EXPANDING and no id.
			Playlist template = currentPlaylist;
			
			if (template != null) {
				Playlist expanded = null;
				String playlistId = template.id;
				String fileName = null;
				boolean saveAfterExpanding = false;

				// Each id defaults to 0, so callers must supply all four array resources before
				// getStringArray is reached.
				int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
						0);
				int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// A null name also passes this test. In that case, saving after expanding ends in
				// ERROR_SAVING through savePlaylist.
				if (! "".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				// A cancel that came before expanding began ends the request at once, with the
				// template's id in the error broadcast.
				if (cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
						if (cancelled) {
							// A cancel may have arrived before this expander was assigned
							playlistExpander.cancel();
						}
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.PlaylistExpander pe = playlistExpander;
							// The expander takes only the id and title in its constructor, so the
							// other template fields are copied on before expand runs.
							pe.description = template.description;
							pe.author = template.author;
							pe.image = template.image;
							pe.category = template.category;
							expanded = pe.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// This check runs after building, so a cancel during expand discards the
				// expanded playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						Intent parms = new Intent();
						parms.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						parms.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the template as the shared playlist
						// before receivers hear of it, so getCurrentPlaylist returns it when they
						// react.
						currentPlaylist = expanded;
						parms.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(parms);
					}
					// Saving follows the broadcast, so the status moves from EXPANDED through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.SAVE".equals(action)) {
			// A null current playlist or a missing name makes savePlaylist report ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string is always a PlaylistStatus name written by setStatus, and
				// valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the stored status, so they answer from any context without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
