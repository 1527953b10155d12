/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome by broadcast. A LOAD reads a file
 * through a loader and, if the file is recent enough, makes it the shared current playlist. An
 * EXPAND rebuilds the current playlist from four string-array resources and can go on to save it,
 * and a SAVE writes the current playlist to a file. Every step records its PlaylistStatus both in
 * a field and in private shared preferences, so other components can poll it through the static
 * getters. A CANCEL is acted on at once in onStartCommand, on the main thread, by flagging the
 * running loader or expander, which the worker checks after its step returns.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163082_PlaylistManager extends IntentService
{
	/**
	 * Shared by all callers through the static accessors. A LOAD and a successful EXPAND replace
	 * it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds the last status set by this instance. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it. broadcastError and the not-loaded broadcast
	 * send this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread and cancelled from onStartCommand on the main thread, hence
	 * volatile. It holds whichever loader was made last, whether for a load or a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD
	 * and EXPAND this instance handles takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio163082_PlaylistManager()
	{
		super("Audio163082_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and the file is young enough; otherwise it
	 * returns null and leaves the reason in status. With the default maxAge of 86400000 ms, a file
	 * stamped one hour ago has a fileAge of 3600000 and is FRESH, while one stamped 25 hours ago
	 * is STALE. A timestamp later than now gives a negative age and is STALE unless maxAge is
	 * non-positive.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
		// this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Sampled before the load, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
			
				// A cancelled open sets no status here, so it stays as the caller left it
				// (LOADING); a failed one sets ERROR_LOADING.
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// A non-positive maxAge accepts the file regardless of its age
						long fileAge = (now - loader.timestamp);
						if ((maxAge <= 0) || (fileAge >= 0 && fileAge <= maxAge))
						{
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught ahead of the broader IOException so that a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}
		
	/**
	 * Reads the persisted status, so it works from any component without a service instance, and
	 * returns UNKNOWN until a status has been written. The stored string must be an enum constant
	 * name, since valueOf accepts nothing else.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before the file is
	 * touched. On success it broadcasts PLAYLIST_SAVED with the filename. On an IOException it
	 * broadcasts ERROR, whose STATUS extra is ERROR_SAVING because setStatus runs first.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, which is why onDestroy does not cancel the loader while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				
					Intent playlistNopSaved = new Intent();
					playlistNopSaved.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistNopSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNopSaved.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistNopSaved);					
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failing status before calling this. The
	 * filename and playlistID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent error = new Intent();
		error.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			error.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Flags pending or running work as cancelled when the service is torn down. The loader is
	 * skipped while the status is SAVING, but the expander is cancelled in every state.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Each branch sets its in-progress status first, so pollers see it before the work starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours. A caller can pass a non-positive value to accept a file
				// of any age.
				long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Any of the three cancellation signals turns the result, even a loaded
					// playlist, into CANCELLED_LOADING. expander still holds the expander from any
					// earlier EXPAND of this instance, so its cancelled state counts here too.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoaded);
							}
						}
						else
						{
							Intent playlistNopLoaded = new Intent();
							playlistNopLoaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNopLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							playlistNopLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
							playlistNopLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNopLoaded);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING, and there is no
					// FILENAME extra when the filename was null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setCurrentPlaylist does not change the
				// playlist being expanded.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null)
				{
					// Kept for the error broadcasts; the success broadcast sends the ID of the
					// newly built playlist instead.
					String playlistID = tempPlaylist.id;
					Playlist playlist = null;
					// Each resource ID defaults to 0 when its extra is absent, so the caller
					// supplies all four for getStringArray to find the arrays.
					int filesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to the empty string, so a null FILENAME with
					// SAVE_AFTER_EXPANDING set still attempts a save, which savePlaylist then
					// reports as ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					}
					else if (tempPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.category = tempPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel that lands while expand runs reports
					// CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist stays
					// unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpanded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpanded);
						}
						if (saveAfterExpand)
						{
							// Runs on the same worker thread right after the EXPANDED broadcast,
							// so the status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled; if that is
				// null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a CANCEL
	 * takes effect while the worker is still busy with an earlier intent. super.onStartCommand
	 * still queues the CANCEL, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
