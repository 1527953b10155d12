/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by intent
 * action, and reports each outcome through broadcasts. Every setStatus call writes the status to a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context without a service instance. The loaded or expanded playlist lives in a
 * static field that all instances share. A CANCEL intent is acted on in onStartCommand on the main
 * thread, while onHandleIntent checks the cancel flags after each job returns. EXPAND needs a
 * playlist already stored in currentPlaylist, by an earlier LOAD or by setCurrentPlaylist.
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

public class Audio133002_PlaylistManager extends IntentService
{
	/**
	 * Holds the most recent loader and is replaced on each load or save; it is volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio133002_PlaylistManager()
	{
		super("Audio133002_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load succeeds and is young enough, with status FRESH. It
	 * returns null with STALE, NOT_FOUND or ERROR_LOADING, or with no status change if the loader
	 * was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist fresh = null;
		
		// The loader goes into the field before loading so that a CANCEL arriving meanwhile can
		// mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off; with the one-day default,
					// a timestamp 90000000 ms old gives an age above 86400000, so the result is
					// STALE. A timestamp in the future (negative age) is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						fresh = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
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
		return fresh;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must be the exact name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
	 * otherwise a new loader wrapping the playlist writes the file and PLAYLIST_SAVED is broadcast
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);	
				setStatus(PlaylistStatus.SAVED);				
				Intent broadcast = new Intent();
				broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				
				sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}		
		}
	}

	
	/**
	 * commit writes synchronously, so the new status is visible to readStatus once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the error status before calling
	 * this; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		sendBroadcast(broadcast);
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also reports true during expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);  
	}
	
	/**
	 * Also reports true during expansion, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}		
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running the loader is left alone, so that the save is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.LOAD".equals(action))
		{
			Playlist fresh = null;
			
			// Set before validation so that isLoading reports true right away.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				fresh = loadPlaylist(filename, maxAge);
				
				// A cancelled load is reported as an error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancellation is checked first, so it wins even when a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (fresh == null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						
					sendBroadcast(broadcast);
				}
				else if (fresh != null)
				{
					// broadcast a succesful load operation.
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getCurrentPlaylist already see
					// the new list.
					currentPlaylist = fresh;
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						
					sendBroadcast(broadcast);
				}
			}
		}
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.EXPAND".equals(action))
		{
			String playlistId = null;
			
			Playlist fullList = null;
			
			setStatus(PlaylistStatus.EXPANDING);			
			Playlist toExpand = currentPlaylist;
			if (toExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				playlistId = toExpand.id;
				
				// Each of the four array IDs defaults to 0 when missing, so callers must pass all
				// of them for getStringArray to find the arrays.
				int fullFileNamesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
				int fullTitlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int fullDescriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int fullTrackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Saving is off when the filename is empty or the flag is missing; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpansion = !("".equals(filename)) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
				}
				else
				{
					if (toExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							if (expander != null)
							{
								String[] fullTrackFileNames = res.getStringArray(fullFileNamesResId); 
								String[] fullTrackTitles = res.getStringArray(fullTitlesResId);
								String[] fullTrackDescriptions = res.getStringArray(fullDescriptionsResId);
								String[] fullTrackTypes = res.getStringArray(fullTrackTypesResId);
								
								// Copy the metadata of the playlist being expanded.
								expander.author = toExpand.author;
								expander.category = toExpand.category;
								
								// cancel() is called from outside.
								fullList = expander.expand(fullTrackFileNames, fullTrackTitles, fullTrackDescriptions, fullTrackTypes).build();
							}							
						}
					}
					
				// A cancel wins over a built list, just as it does for loads.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (fullList == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{					
					setStatus(PlaylistStatus.EXPANDED);

					// broadcast expansion.
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded list replaces the current one before the broadcast goes out.
					currentPlaylist = fullList;						
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", fullList.id);
						
					sendBroadcast(broadcast);
					
					// The save runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpansion)
					{
						savePlaylist(fullList, filename);
					}
				}
				}				
			}
		}
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever currentPlaylist holds; a null playlist ends with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. stopSelf then leads to onDestroy, and the CANCEL intent is still
	 * passed on and handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.CANCEL".equals(action))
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
