/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, fills the current
 * playlist with tracks from string-array resources, and saves a playlist to a file, one request at
 * a time on a worker thread. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can read progress without the service instance,
 * and each step ends with a broadcast. The static currentPlaylist links the actions: a successful
 * load or expansion replaces it, and EXPAND and SAVE read it, so one of those, or
 * setCurrentPlaylist, must run first. CANCEL is caught in onStartCommand and raises flags that the
 * worker checks between steps.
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

/**
 * The fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread.
 */
public class Audio163075_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load and save, and marked CANCELLED directly by onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND handled by
	 * the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status that setStatus stored; the broadcasts read it for their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio163075_PlaylistManager() {
		super("Audio163075_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and the age check
	 * passes; every other path returns null and leaves the reason in the status. With the default
	 * one-day maxAge of 86,400,000 ms, a file stamped 25 hours earlier gives an age of 90,000,000
	 * ms, so the result is STALE and null. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistStorage = new Playlist.PlaylistLoader();		
		if (this.playlistStorage != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				this.playlistStorage.load(this, filename);
				// A loader that was cancelled without throwing returns null and leaves the status
				// unchanged, at LOADING; one that failed sets ERROR_LOADING.
				if(!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {					
					long age = now - this.playlistStorage.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistStorage.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(this.playlistStorage.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if the key was never written. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
	 * path. The error broadcast still carries the filename when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);
			if(this.playlistStorage == null) {
				return;
			}
			try {
				this.playlistStorage.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				// Returning here keeps a successful save out of the error lines after the if.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value at once. Callers set the
	 * status before broadcasting because the broadcasts copy this.status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always attached; FILENAME and PLAYLIST_ID are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		this.sendBroadcast(intent);
	}	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also counts an expansion in progress as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context); 
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports true for EXPANDING as well as SAVING; SAVED and ERROR_SAVING read as not saving.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context); 
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running load is stopped unless a save is in progress; a running expansion is always stopped
		if(this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isRunning() || this.playlistStorage.isPending())) {
			this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default (long)1000*60*60*24 is 86,400,000 ms, which is one day.
				long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)1000*60*60*24);
				// A null or empty filename fails before any loader is created.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Any of three cancel sources counts here: the service flag, the loader, or an
					// expander left on this instance by an earlier EXPAND.
					if(!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// The broadcast carries whatever status loadPlaylist left, such as
							// STALE or NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);			
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);			
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist that a previous load, expansion or
				// setCurrentPlaylist stored.
				Playlist unexpandedPlaylist = Audio163075_PlaylistManager.currentPlaylist;
				if(unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = unexpandedPlaylist.id;
					// The caller must supply all four array ids. 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int arrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and then savePlaylist rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					if(!this.cancelled) {
						if(unexpandedPlaylist != null) {
							Resources resources = this.getResources();
							if(resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (this.cancelled) {
									// A cancel may have arrived before this expander was assigned
									this.playlistExpander.cancel();
								}
								if(playlistExpander != null) {
									String[] tracks = resources.getStringArray(arrayId);
									String[] trackTitles = resources.getStringArray(titlesArrayId);
									String[] trackDescriptions = resources.getStringArray(descriptionsArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									// Copies the metadata of the unexpanded playlist, then builds
									// the result from the four arrays read in step.
									Playlist.PlaylistExpander expander = this.playlistExpander;
									expander.title = unexpandedPlaylist.title;
									expander.author = unexpandedPlaylist.author;
									expander.description = unexpandedPlaylist.description;
									expander.category = unexpandedPlaylist.category;						
									expandedPlaylist = expander.expand(tracks, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylist.id);			
						return;
					}
					// A cancelled expander wins over any playlist it returned.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);			
					}
					else if(expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							// This also replaces currentPlaylist, so a later SAVE writes the
							// expanded playlist.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);			
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);			
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; null leads to ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}			
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
		this.sendBroadcast(intent);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives. A CANCEL can therefore stop work in
	 * progress instead of waiting behind it in the worker queue. The CANCEL intent is still passed
	 * to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if(this.playlistStorage != null) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels again any loader or expander
			// still running or pending.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
