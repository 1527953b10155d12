/*
 * Runs playlist jobs on a background worker, choosing the job by the incoming intent's action:
 * load a saved playlist from a file, expand the current playlist from string-array resources, or
 * save it back to a file. Each step records its progress as a PlaylistStatus, both in a field and
 * in private SharedPreferences, so other components can query it through the static helpers.
 * Results go out as broadcasts carrying the file name, playlist id or status. The loaded or
 * expanded playlist sits in a static field shared across service instances, so SAVE and EXPAND act
 * on whatever the last successful LOAD or EXPAND left there.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162555_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist assigns it; being static, it
	 * outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND at several points, so a cancel
	 * arriving mid-job is still noticed afterwards.
	 */
	private volatile boolean cancelled;

	public Audio162555_PlaylistManager() {
		super("Audio162555_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finishes without being cancelled or failing and the
	 * stored timestamp is within maxAge; otherwise it returns null and leaves a status that
	 * explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		try {
			if (playlistStore != null) {
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader was cancelled, nothing is read and the status set by the caller
				// stays in place. If it failed, the status becomes ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = (currentTime - playlistStore.timestamp);
					// A maxAge of zero or less turns the age check off. Example with the default
					// 86,400,000: a timestamp 90,000,000 ms old gives age > maxAge, so the result
					// is STALE and null. A timestamp ahead of the clock gives a negative age and
					// is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) setStatus(PlaylistStatus.STALE);
					else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (final FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (final IOException e) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file reports NOT_FOUND; any other read error ends here as ERROR_LOADING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write entirely and ends in
	 * ERROR_SAVING with an error broadcast. Success is set only after save returns without
	 * throwing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
				}
				catch (final IOException e) { e.printStackTrace(); }
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status rather than the instance field, so any context can call it while
	 * no service instance exists; if nothing was ever stored, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			final String storedName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(storedName);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Uses commit, which writes synchronously on the calling thread, so a receiver that calls
	 * getStatus after the broadcast that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status first,
	 * as every call site here does.
	 */
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (id != null) intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Only the latest stored status counts; once EXPANDING is overwritten by EXPANDED or SAVING,
	 * isExpanding turns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled on teardown, but not while the status is SAVING,
		// so a write under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on a single worker thread, so LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			// --------------- LOAD ---------------
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// With no extra supplied, the default of 86,400,000 ms means a saved playlist
				// older than 24 hours loads as STALE.
				final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that was read just
					// before a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent returnIntent = new Intent();
							returnIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_LOADED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; every
							// failure branch leaves the previous one in place.
							currentPlaylist = playlist;
							returnIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(returnIntent);
						}
					}
					else {
						final Intent returnIntent = new Intent();
						returnIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND
						// or ERROR_LOADING.
						returnIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						returnIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(returnIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// --------------- EXPAND ---------------
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the whole job works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, and !"".equals(null) is true, so save then
					// depends only on the flag; savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								// The four arrays come from the resource ids in the intent and are
								// handed together to expand, which builds the new playlist from
								// them.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								// carry the playlist's details over to the expanded copy
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that reached the expander takes precedence over any playlist it
					// produced, which is then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent returnIntent = new Intent();
							returnIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							returnIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(returnIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// --------------- SAVE ---------------
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the shared playlist currently holds; if nothing has been loaded
				// or expanded, savePlaylist finds null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			// --------------- CANCEL ---------------
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
			// still busy. It sets the flag and cancels the active loader and expander, and
			// stopSelf leads to onDestroy. The intent is still passed to super, which queues it,
			// and onHandleIntent ignores it.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
