/*
 * Runs playlist work on a background queue: loading a saved playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file, one request at a time. Each
 * step records a PlaylistStatus in private SharedPreferences, so other components can poll
 * progress through the static readStatus helpers without binding to the service. Results go out as
 * broadcasts, and the loaded or expanded playlist is kept in a static field that later requests
 * and callers share. EXPAND and SAVE act on that field, so a LOAD or setCurrentPlaylist call has
 * to come first. A CANCEL request is handled as soon as it arrives, by flagging and cancelling
 * whatever loader or expander is running.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163044_PlaylistManager extends IntentService
{
	private static final String						ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.LOAD";
	private static final String						ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.EXPAND";
	private static final String						ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.SAVE";
	private static final String						ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.CANCEL";
	private static final String						BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String						BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String						BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String						BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String						BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.ERROR";
	private static final String						EXTRA_PLAYLIST_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String						EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	private static final String						EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String						EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String						EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String						EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String						EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String						EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String						EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus, so broadcastError and the NOT_LOADED broadcast
	 * can report why a step ended without reading preferences back.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	private static final String						PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager";
	private static final String						PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the default maximum age used when a LOAD intent
	 * carries no max-age extra, and it fits in an int.
	 */
	private static final int						ONE_DAY = (24 * 60 * 60 * 1000);
	/**
	 * The loader, expander and flag below are written on the worker thread and read from
	 * onStartCommand and onDestroy on the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	private volatile boolean						cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is shared by LOAD, EXPAND,
	 * SAVE and outside callers.
	 */
	private static Playlist							currentPlaylist;
	
	public Audio163044_PlaylistManager()
	{
	    super("Audio163044_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((null != prefs) && (prefs.contains(PREF_STATUS)))
		{
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader is
	 * cancelled after the header. In that last case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					// The age is measured from a time taken before the file is read. For example,
					// a timestamp 100 ms before now gives an age of 100, which is within ONE_DAY,
					// so the playlist is FRESH. A timestamp in the future gives a negative age and
					// is STALE unless maxAgeMillis is non-positive.
					long playlistAge = (now - loader.timestamp);
					
					// A non-positive maximum age means the playlist never goes stale
					if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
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
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to the ERROR_SAVING tail.
		if ((null != playlist) && (null != filename) && (0 < filename.length()))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null == loader) return;
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);

				this.sendBroadcast(broadcast);

				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is written with commit(), which writes synchronously, so it is already in
	 * preferences when setStatus returns and a caller of readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (null != prefs)
		{
			SharedPreferences.Editor prefsE = prefs.edit();
 
			if (null != prefsE)
			{
				prefsE.putString(PREF_STATUS, status.name());
				prefsE.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status name, so receivers can tell a cancellation
	 * from a failure. The filename and playlist id extras are added only when they are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so either query reports
	 * busy during an expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy()
	{
		// Try to terminate processing if possible
		if (PlaylistStatus.SAVING != this.status)
		{
			if ((null != this.loader) && ((this.loader.isRunning()) || (this.loader.isPending())))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != this.expander) && ((this.expander.isRunning()) || (this.expander.isPending())))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (null != workIntent)
		{
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// With no max-age extra, the file counts as fresh for one day.
				long maxAgeMs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				
				// A missing or empty filename fails the load right away, with ERROR_LOADING and an
				// error broadcast.
				if ((null == filename) || (0 == filename.length()))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				
				// Determine whether processing has been cancelled.
				if ((cancelled) || ((null != loader) && (loader.isCancelled())) ||
					((null != expander) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (null != playlist)
				{
					if (null != playlist)
					{
						Intent broadcastLoaded = new Intent();
						
						broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The shared playlist is replaced only after a fresh, successful load.
						// Stale or failed loads leave the previous one in place.
						currentPlaylist = playlist;
						broadcastLoaded.putExtra(EXTRA_FILENAME, filename);

						this.sendBroadcast(broadcastLoaded);
					}
				}
				else
				{
					Intent broadcastFailed = new Intent();
					
					broadcastFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastFailed.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastFailed.putExtra(EXTRA_STATUS, status.name());
					broadcastFailed.putExtra(EXTRA_FILENAME, filename);

					this.sendBroadcast(broadcastFailed);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The static field is copied to a local once, so the rest of the expand works on
				// one playlist even if setCurrentPlaylist runs meanwhile.
				Playlist currPlaylist = currentPlaylist;
				
				if (null != currPlaylist)
				{
					String playlistId = currPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// The save is requested only when the flag is true and the filename is not the
					// empty string. A null filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean isReady = ((!"".equals(filename)) &&
									   (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// Determine whether processing has been cancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (null != currPlaylist)
					{
						Resources resources = getResources();
						
						if (null != resources)
						{
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}
							
							if (null != expander)
							{
								// The four arrays named in the intent are passed together to
								// expand. The current playlist's author, description and category
								// are copied into the expander.
								String[] tracks = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								
								expander.author = currPlaylist.author;
								expander.description = currPlaylist.description;
								expander.category = currPlaylist.category;
								
								playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander outranks any built result, so a partly built playlist
					// is never published.
					if ((null != expander) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (null != playlist)
						{
							Intent broadcastExpanded = new Intent();
							
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the shared one before the broadcast
							// goes out, so receivers that read getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.sendBroadcast(broadcastExpanded);
						}
						
						if (isReady)
						{
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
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
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever playlist is shared at this moment. If it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The actual cancel happened in onStartCommand. This queued copy only has to end
				// without doing work.
				return;
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
	 * loader or expander of the request the worker thread is running now, rather than waiting
	 * behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				/*
				 * Set the cancelled flag so that the service will not do any more work,
				 * cancel the current loader and expander, and then stop the service.
				*/
				cancelled = true;

				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander)
				{
					expander.cancel();
				}
				
				// Stopping the service also triggers onDestroy, which repeats the cancellation for
				// any loader or expander still pending or running.
				stopSelf(); 
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
