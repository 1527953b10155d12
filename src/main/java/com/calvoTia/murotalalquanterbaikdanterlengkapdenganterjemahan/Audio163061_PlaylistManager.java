/*
 * Runs as a background IntentService that loads a playlist from a file, expands the in-memory
 * playlist using string-array resources, and saves it. LOAD, EXPAND and SAVE intents are handled
 * one at a time on the worker thread by onHandleIntent. A CANCEL intent is caught earlier, in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander.
 * Progress is kept as a status written to SharedPreferences, so the static is* queries can read
 * it, and each outcome is sent as a broadcast. The static currentPlaylist is shared state: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so they need an earlier load or
 * setCurrentPlaylist.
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

public class Audio163061_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist from other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread to cancel mid-operation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance's intents.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to report why an operation
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio163061_PlaylistManager()
	{
		super("Audio163061_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Returns null when the data is stale, the file is missing, reading fails, or the loader
	 * reports cancelled or failed. A failure sets ERROR_LOADING; on a cancel the caller's LOADING
	 * status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxDataAgeMilliseconds)
	{
		Playlist savedPlaylist = null;

		// A fresh loader each call, stored in the field so a concurrent CANCEL or onDestroy can
		// mark it cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request started
				// rather than from when reading finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Saved data older than the allowed age (or from the future) is treated as stale
					long dataAgeMilliseconds = now - playlistLoader.timestamp;
					// With the default max of 86,400,000 ms, data saved two days ago has age
					// 172,800,000, which exceeds the max and gives STALE. A max of zero or less
					// turns the age check off.
					if (maxDataAgeMilliseconds > 0 && (dataAgeMilliseconds < 0 || dataAgeMilliseconds > maxDataAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist object is only built once the data passes the age check.
						savedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return savedPlaylist;
	}
	/**
	 * Reads the value that setStatus persists and falls back to UNKNOWN when the key is absent.
	 * Enum valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio163061_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * Reports every outcome by broadcast: PLAYLIST_SAVED with the filename on success, otherwise
	 * ERROR_SAVING through broadcastError.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist and is kept in the field, so onDestroy can see it while
		// the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only when save throws IOException, because a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	/**
	 * Updates the in-memory status and the persisted copy. commit writes synchronously, so
	 * readStatus called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager", Context.MODE_PRIVATE);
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
	 * The current status name tells receivers which failure happened; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",status.name());
		if (filename != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",filename);
		if (playlistId != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving also returns true for it.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate(); 
	}
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader's state is left unchanged, so a save in progress
		// is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86,400,000 ms, one day.
				long maxDataAgeMilliseconds = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",24*60*60*1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				Playlist playlist = loadPlaylist(filename,maxDataAgeMilliseconds);

				// A result is reported only if no cancel flag is set and neither the loader nor
				// the expander reports cancelled. An expander left over from an earlier cancelled
				// EXPAND in this instance also counts.
				if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if(playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here tells receivers why nothing loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",status.name());
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(broadcast);
					}
					else
					{
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist collapedPlaylist = currentPlaylist;
				if (collapedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}

				// The id is captured up front so error broadcasts can name the playlist even when
				// expansion yields nothing.
				String playlistId = collapedPlaylist.id;
				// A missing extra gives 0, and getStringArray rejects that with
				// Resources.NotFoundException, which this block does not catch.
				int allFilesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",0);
				int allTitlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",0);
				int allDescriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int allTrackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename passes this check, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				String[] allFiles;
				String[] allTitles;
				String[] allDescriptions;
				String[] allTrackTypes;
				Playlist expandedPlaylist = null;

				Resources res;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapedPlaylist.id);
					return;
				}
				else if(collapedPlaylist == null)
				{
					expandedPlaylist = null;
				}
				else if((res = getResources()) == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					// The expander takes the id and title at construction; author, description,
					// info and image are copied onto it below.
					playlistExpander = new Playlist.PlaylistExpander(collapedPlaylist.id,collapedPlaylist.title);
					if (cancelled) {
						// A cancel may have arrived before this expander was assigned
						playlistExpander.cancel();
					}
					if(playlistExpander != null)
					{
						allFiles = res.getStringArray(allFilesResId);
						allTitles = res.getStringArray(allTitlesResId);
						allDescriptions = res.getStringArray(allDescriptionsResId);
						allTrackTypes = res.getStringArray(allTrackTypesResId);
						playlistExpander.author = collapedPlaylist.author;
						playlistExpander.description = collapedPlaylist.description;
						playlistExpander.info = collapedPlaylist.info;
						playlistExpander.image = collapedPlaylist.image;
						// The four resource arrays go to expand in this order, and build produces
						// the new playlist.
						expandedPlaylist = playlistExpander.expand(allFiles,allTitles,allDescriptions,allTrackTypes).build();
					}
				}

				// Cancellation is checked before the result, so a cancelled expander is reported
				// as CANCELLED_EXPANDING even if build returned a playlist.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					// The save runs after EXPANDED is set, so the status then moves through SAVING
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// Reached when getResources returned null or expansion produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself. It saves the shared playlist, and a null
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is busy with an earlier intent. stopSelf requests a stop, and the
	 * CANCEL intent is still passed to super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163061.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
