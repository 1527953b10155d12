/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a broadcast. It also writes a status value into private shared preferences so other
 * components can read it through the static helpers. onHandleIntent handles LOAD, EXPAND and SAVE.
 * LOAD goes through loadPlaylist and its age check. EXPAND builds a new playlist from four
 * resource string arrays and can then call savePlaylist. Both LOAD and EXPAND replace the static
 * currentPlaylist on success. onStartCommand runs on the main thread, so a CANCEL intent can set
 * the volatile flag and cancel the stored loader or expander while the worker is still busy.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads/expands/saves the current playlist.
 */
public class Audio162575_PlaylistManager extends IntentService {
	// There can be only one... current on-screen playlist.
	private static Playlist currentPlaylist;
	// Handle to the playlist loader for the cancel operation
	private volatile Playlist.PlaylistLoader loader;
	// Handle to the playlist expander for the cancel operation
	private volatile Playlist.PlaylistExpander expander;
	// Indicate whether the caller cancelled the current load/expand/save operation.
	private volatile boolean cancelled;
	/**
	 * Holds the last status this instance set; setStatus alone changes it and copies it to
	 * preferences. broadcastError reads it, so callers set the status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio162575_PlaylistManager() {
		super("Audio162575_PlaylistManager");
	}
	
	
	/**
	 * The single playlist shared by all callers; only a successful load, a successful expand or
	 * setCurrentPlaylist replaces it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Load a saved playlist.
	 * 
	 * @param	filename				the name of the file to load the playlist from
	 * @param	maxPlaylistAgeMillisecs	the maximum age of the saved playlist; 0 or less accepts any age
	 * @return	a Play list from the file, or null if it could not be loaded or is out of date.
	 */
	private Playlist loadPlaylist(
			final String	filename,
			final long		maxPlaylistAgeMillisecs)
	{
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark this loader cancelled while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel after the header, nothing is read and the status is left as it was,
				// normally LOADING. A failed read sets ERROR_LOADING.
				if (!loader.isCancelled() &&
					!loader.hasFailed())
				{
					// check if the file is older than we want it
					long playlistAgeMsecs = now - loader.timestamp;
					// A max age of 0 or less skips the check. A negative age means the saved
					// timestamp is later than now and also counts as stale. Example: with the
					// default 86400000 and a file stamped 90000000 ms ago, the age exceeds the
					// limit, the status becomes STALE and null is returned.
					if (maxPlaylistAgeMillisecs > 0
							&&
						(playlistAgeMsecs < 0 || playlistAgeMsecs > maxPlaylistAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is only built after the header passes the age check.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value from preferences rather than the field, so it reflects whatever any instance
	 * last committed. It returns UNKNOWN when no status has been stored yet. valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = ctx.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager", 0 /* MODE_PRIVATE */);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException falls through to the same path, and only a successful save returns
	 * early.
	 */
	private void savePlaylist(
			final Playlist	playlist,
			final String	filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
			// untouched.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast playlist saved
				Intent intent = new Intent();
				intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then the value is committed synchronously, so a getStatus call made
	 * right after this returns sees the new status.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager", 0 /* MODE_PRIVATE */);
		if (prefs != null)
		{
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	
	/**
	 * Sends the current status name with optional filename and playlist id extras; each null
	 * argument is simply omitted.
	 */
	private void broadcastError(
			final String	filename,
			final String	id)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.sendBroadcast(intent);
	}
	
	//
	// STATIC UTLITY METHODS
	//
	
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return getStatus(ctx) ==  PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(final ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as saving as well, matching the expand step that may end in a save.
	 */
	static boolean isSaving(final ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	//
	// INTENTSERVICE LIFECYCLE METHODS
	//
    @Override
	public void onCreate() {
    	super.onCreate();
    }

	
	/**
	 * Unless a save is in progress, a pending or running loader is marked cancelled by setting its
	 * state directly. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isLoading())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	//
	// INTENTSERVICE METHODS
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long	maxPlaylistAgeMillisecs = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null
					&&
					!"".equals(filename))
				{
					// After loading, three signals each turn the result into CANCELLED_LOADING
					// even if a playlist came back: the cancelled flag, a cancelled loader, or an
					// expander left cancelled by an earlier EXPAND in this instance.
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// If loading was cancelled then broadcast an error
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty filename is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion works on whatever playlist is current when this intent is handled.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist	playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test. Example: with no FILENAME
					// extra and SAVE_AFTER_EXPANDING true, the flag is true, and savePlaylist then
					// ends in ERROR_SAVING with an error broadcast.
					final boolean saveAfterExpanding = !"".equals(filename)
															&&
														intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion starts returns here without creating
					// an expander.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						// expand the current playlist & save the expanded playlist if requested
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The expander takes the current playlist's id and title; the folder
							// is copied onto it below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null)
							{
								// The four arrays are passed to expand in this order: files,
								// titles, descriptions, track types.
								String[]	files = resources.getStringArray(filesResId),
											titles = resources.getStringArray(titlesResId),
											descriptions = resources.getStringArray(descriptionsResId),
											trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expandedPlaylist = expander
														.expand(files, titles, descriptions, trackTypes)
														.build();
							}
						}
					}
					// The expander is checked again after expand returns, so a cancel that arrives
					// during expansion makes the result CANCELLED_EXPANDING even when a playlist
					// was built.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast, moving the status from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when there is no current playlist, so the error broadcast carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; with no current playlist or no filename
				// the status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Cancels any in-progress load or expand when a cancel intent arrives and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread for every start request, before the intent is queued to the
		// worker. This lets a CANCEL reach work that is already running. The flag stays true for
		// the rest of this instance, so later LOAD or EXPAND intents handled by it report
		// cancellation.
		if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// The CANCEL intent is still passed to super below, so it is queued and handled by
			// onHandleIntent as a no-op.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
