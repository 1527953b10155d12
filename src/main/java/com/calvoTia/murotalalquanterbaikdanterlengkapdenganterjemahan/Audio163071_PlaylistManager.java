/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. The intent action picks the branch in
 * onHandleIntent. Loading and saving go through the Playlist.PlaylistLoader held in loader.
 * Expansion builds a new playlist from four string-array resources with a
 * Playlist.PlaylistExpander. A successful load or expand becomes the static current playlist. Each
 * status change is written to private shared preferences so the static queries work from any
 * context, and a CANCEL intent is acted on in onStartCommand to stop work in progress.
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

public class Audio163071_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance; it is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread and may cancel this loader while the
	 * worker thread uses it; the same field holds the saving loader during a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand, and it stays true for the rest of this service instance, so
	 * later LOAD and EXPAND intents in the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, used for the STATUS extra of
	 * broadcasts; other components read the persisted copy through getStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio163071_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super("Audio163071_PlaylistManager");
	} //end Constructor
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} //end getCurrentPlaylist
	
	/**
	 * Returns null unless the header reads cleanly and is fresh enough. A cancelled header returns
	 * null without changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the load starts, so the age check ignores how long the
				// read itself takes.
				final long now = System.currentTimeMillis();
				loader.load(Audio163071_PlaylistManager.this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long dt = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off; a negative dt means the
					// stored timestamp is later than the start of the load. With the default of
					// 86400000 ms (one day), a header saved 25 hours earlier gives dt 90000000, so
					// the playlist is STALE and null is returned.
					if (maxAge > 0L && (dt < 0L || dt > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} //end if: playlist too old
					else {
						// Only this branch builds a playlist, so FRESH is the only status that
						// comes with a non-null result.
						playlist = loader.getPlaylist(Audio163071_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} //end else: playlist details successfully loaded
				} //end if: not cancelled and not failed
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} //end try
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} //end catch: file not found
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} //end catch: IOException
		} //end if: playlist loader created successfully

		return playlist;
	} //end loadPlaylist
	
	
	/**
	 * Reads the status that setStatus persisted, so it needs only a context and no reference to
	 * the running service. A missing STATUS key yields UNKNOWN; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
		    context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager", 
		    Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) 
			status = PlaylistStatus.valueOf(
					settings.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		
		return status;
	} //end getStatus
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	} //end setCurrentPlaylist
	
	/**
	 * Reports ERROR_SAVING with an ERROR broadcast for a null playlist or a null or empty
	 * filename; otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		 
		// While the status is SAVING, onDestroy leaves the loader running so a save is not cut
		// short when the service stops.
		setStatus(PlaylistStatus.SAVING);
		 
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)		
			return;
		
		try {
			loader.save(Audio163071_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		} //end try
		catch (final IOException ioe) {
			ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} //end catch: IOException
	} //end savePlaylist
	
	/**
	 * The instance field is set before the write, so a broadcast sent right after this call
	 * carries the new status. commit writes synchronously, so a getStatus call made afterwards on
	 * another thread sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = 
			getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			} //end if: editor is valid
		} //end if: settings is valid
	} //end setStatus
	
	/**
	 * The status extra comes from the field, so setStatus must be called before this method; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
	    Intent i = new Intent();
	    i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.ERROR");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	        i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    sendBroadcast(i);
	} //end broadcastError
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	} //end isExpanding
	
	/**
	 * LOAD and EXPAND intents both set their status on entry, so this is true from the start of
	 * either request until it finishes.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	} //end isLoadingOrExpanding
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			    status == PlaylistStatus.EXPANDING);
	} //end isSavingOrExpanding
	
	@Override
	public void onCreate() {
		super.onCreate();
	} //end onCreate
	
	@Override
	public void onDestroy() {
		// A loader left in place by an earlier request is only marked cancelled if it is still
		// running or pending.
		if (status != PlaylistStatus.SAVING &&
			loader != null && 
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} //end if: loader is currently running
		
		if (expander != null && 
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		} //end if: expander is currently running
		
		super.onDestroy();
	} //end onDestroy
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		
		if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so status readers see the request
			// begin even when it fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age defaults to 86400000 ms, one day.
            final long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                86400000L);
			
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			} //end if: no filename
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after the load so that a cancel arriving during the read wins over a
			// successful result, and the current playlist is then left unchanged.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			} //end if: loader/expander was cancelled
			
			if (playlist != null) {
				if (playlist != null) {
                    Intent i = new Intent();
					i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The current playlist is set before the broadcast goes out, so receivers that
					// call getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} //end if: found
				
			} //end if: loaded successfully
			else {
			    Intent i = new Intent();
				i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
			} //end else: playlist couldn't load, so -- no further processing, of course
		} //end if: loading playlist
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// This local copy of the static field keeps every later step in this branch on the
			// same playlist.
			final Playlist currentPlaylist = Audio163071_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } //end if: no current playlist
			
			// The id is taken before expansion so that cancel and error broadcasts name the
			// playlist the request started from.
			final String playlistId = currentPlaylist.id; 
			
			// Each resource id extra defaults to 0, which names no resource, so callers must pass
			// the ids of real string arrays.
			final int filesResId = 
			    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = 
			    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = 
			    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = 
			        intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A missing filename passes this test, so if the
			// boolean extra is true, savePlaylist receives null and reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
			    (!("".equals(filename)) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			Playlist playlist = null;
			
			// A cancel that arrives before expansion starts skips the resource reads entirely.
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
			} //end if: expander was cancelled
			else if (currentPlaylist != null) {
					final Resources r = getResources();
				
					if (r != null) {
						expander = 
						    new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (cancelled) {
							// A cancel may have arrived before this expander was assigned
							expander.cancel();
						}
						
						if (expander != null) {	
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the metadata of the current one; only
							// its tracks come from the resource arrays.
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.image = currentPlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} //end expander may be successfully created
					} //end if: resources may be successfully accessed
			} //end else if: current playlist is valid
			
			// A cancel arriving during expand takes precedence, so a finished but cancelled
			// expansion neither replaces the current playlist nor is saved.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} //end if: expander was cancelled
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the static playlist with the expanded one before the broadcast, so
					// receivers read the new tracks under the id in the extra.
					Audio163071_PlaylistManager.currentPlaylist = playlist;
					i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(i);
				} //end if: it's not null
				
				// The save runs only after EXPANDED and its broadcast, and it reports through its
				// own SAVED or ERROR_SAVING broadcast.
				if (saveAfterExpanding) 
					savePlaylist(playlist, filename);
			} //end else if: expanded successfully
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} //end else: playlist couldn't be expanded, so -- no further processing, of course
		} //end else if: expanding playlist
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// Saves whatever the current playlist is; if none has been loaded or expanded it is
			// null and savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} //end else if: saving playlist
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.CANCEL".equals(action)) {
		} //end else if: cancelling (handled in onStartCommand)
	} //end onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still running or pending.
				stopSelf();
			} //end if: cancelling
		} //end if: valid intent	
	
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	} //end onStartCommand
	
} //end Audio163071_PlaylistManager
