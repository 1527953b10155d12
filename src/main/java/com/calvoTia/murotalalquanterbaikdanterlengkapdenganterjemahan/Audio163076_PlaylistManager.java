/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. Each step records its progress with setStatus, both in a field and as a name in private
 * SharedPreferences, so other components can read it through getStatus and the is* helpers.
 * Outcomes go out as broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread.
 * There it sets a flag and cancels the active loader or expander that the worker thread checks.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163076_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with every caller in the
	 * process. It is only replaced after a successful load or expand.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this class. Any later LOAD or EXPAND handled by the same
	 * instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio163076_PlaylistManager() {
		super("Audio163076_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails silently, is stale, is missing or cannot be
	 * read, and the stored status tells these apart. If it is cancelled without an exception,
	 * the status stays LOADING; if it fails without one, it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Tidak dibatalkan atau mengembalikan null untuk beberapa lainnya
					// Alasan, cek untuk melihat apakah itu stale
					long diffSeconds = timeNow - loader.timestamp;
					// A maxAge of zero or less turns the age check off. For example, with maxAge
					// 86400000 and a file timestamp two days old, the difference is 172800000,
					// which is larger than maxAge, so the result is STALE and no playlist is
					// returned. A timestamp in the future gives a negative difference and is also
					// STALE.
					if (maxAge > 0 && (diffSeconds < 0 || diffSeconds > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// If the stored name matches no PlaylistStatus constant, valueOf throws
				// IllegalArgumentException instead of returning UNKNOWN.
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist to be written. onDestroy leaves the loader alone
			// while the status is SAVING, so a save in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent in = new Intent();
			        // Sent only after save returns without an IOException, so receivers can rely
			        // on the file having been written.
			        in.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        in.addCategory(Intent.CATEGORY_DEFAULT);
			        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(in);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call from another component right after this
		// sees the new value.
		SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
        in.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(in);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading because an expansion builds a new current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancelling means marking the loader CANCELLED or calling cancel on the expander. Only
		// work that is pending or running is touched.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The max age is in milliseconds and is passed to loadPlaylist, where it is
				// compared with the loader timestamp.
				long maxAgeMillisecs = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// Default to one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal, whether the service flag, the loader state or the
					// expander, turns the result into CANCELLED_LOADING with an ERROR broadcast.
					// This happens even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent in = new Intent();
						        in.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        in.addCategory(Intent.CATEGORY_DEFAULT);
						        // The playlist is stored before the broadcast, so receivers that
						        // call getCurrentPlaylist get the new one.
						        currentPlaylist = playlist;
						        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(in);
							}
						}
						else {
							// The STATUS extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent in = new Intent();
					        in.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
					        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(in);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, condensedPlaylist = Audio163076_PlaylistManager.getCurrentPlaylist();
				if (condensedPlaylist != null) {
					String condensedPlaylistId = condensedPlaylist.id;
					// Each resource ID defaults to 0. Resources.getStringArray throws
					// NotFoundException for an ID that does not exist, so callers must supply all
					// four.
					int filesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not "", so it passes this test. savePlaylist
					// then rejects it with ERROR_SAVING after a successful expansion.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before expansion started returns at once, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensedPlaylist.id);
						return;
					}
					else if (condensedPlaylist != null) {
						Resources rr = getResources();
						if (rr != null) {
							expander = new Playlist.PlaylistExpander(condensedPlaylist.id, condensedPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null) {
								String[] files = rr.getStringArray(filesResID);
								String[] titles = rr.getStringArray(titlesResID);
								String[] descriptions = rr.getStringArray(descriptionsResID);
								String[] trackTypes = rr.getStringArray(trackTypesResID);
								expander.description = condensedPlaylist.description;
								expander.author = condensedPlaylist.author;
								expander.category = condensedPlaylist.category;
								expander.image = condensedPlaylist.image;
								// The condensed playlist's id and title go to the expander
								// constructor, and its description, author, category and image are
								// copied onto it. Only the track data comes from the four string
								// arrays.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the null test, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if a playlist was still built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensedPlaylistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, condensedPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent in = new Intent();
					        in.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        // The current playlist is replaced before the broadcast, and again
					        // only on success. A failed expansion keeps the condensed playlist as
					        // current.
					        currentPlaylist = playlist;
					        in.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(in);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED
							// broadcast. The status then moves from EXPANDED through SAVING to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds. If nothing has been loaded or expanded
				// yet, it is null and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService runs onHandleIntent intents one after another, so a CANCEL handled
			// there would wait behind the job it is meant to stop. Catching it here, on the main
			// thread as it arrives, lets it reach the running loader or expander.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				super.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
