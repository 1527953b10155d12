/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, chosen by the
 * intent action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from the current one plus four resource string arrays through a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Results go out as
 * default-category broadcasts, and failures share one ERROR action that carries the status name.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static getStatus, isLoading, isSaving and isExpanding
 * helpers. The loaded or expanded playlist lives in a static field that callers read between
 * requests. CANCEL is acted on in onStartCommand, before the intent is queued, by raising a flag
 * and cancelling whichever loader or expander is live.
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

/*
 * This service loads, expands and saves playlists.
 */
public class Audio162617_PlaylistManager extends IntentService
{
	// Tag for the "status" value saved to SharedPreferences.
	private static final String SHARED_PREFS_TAG_STATUS = "STATUS";
	
	// The name of the SharedPreferences file.
	private static final String SHARED_PREFS_NAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager";
	
	// Current playlist.
	private static Playlist currentPlaylist;
	
	// Current loader state.
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Current expander state.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// PlaylistManager status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether or not loading or expanding is cancelled.
	private volatile boolean cancelled;
	
	// PlaylistManager constructor.
	public Audio162617_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audio162617_PlaylistManager");
	}
	
	// Main IntentService routine.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent changes no status and sends no broadcast.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.LOAD".equals(action))
			{
				// Load a playlist.
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default age limit of 86400000 ms is 24 hours; a value of 0 or less turns off
				// the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				// A null filename gives an error broadcast with no FILENAME extra, because
				// broadcastError skips null, while an empty one still puts the empty string.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load the playlist.
					final Playlist playlist = loadPlaylist(
						filename, maxAgeMillisecs);
					
					// Check for cancellation.
					if (cancelled || (playlistLoader != null &&
						playlistLoader.isCancelled()) || (playlistExpander != null &&
						playlistExpander.isCancelled()))
					{
						// Cancellation is tested before the result, so a CANCEL that arrives
						// during the load wins even when a playlist came back; that playlist is
						// dropped and the current one is left as it was. An expander still held
						// from an earlier EXPAND also counts here if it was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					// Check for loading failure.
					else if (playlist == null)
					{
						// The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, which also covers a loader that failed on its own.
						final Intent broadcast = new Intent();
						broadcast.setAction(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
							status.name());
						broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(broadcast);
					}
					
					// If loading succeeded, broadcast a confirmation.
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so a
							// receiver can read it through getCurrentPlaylist; the status stays
							// FRESH as loadPlaylist left it.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand the current playlist.
				Playlist expandedPlaylist = null;
				
				// Set status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Take the current playlist.
				final Playlist current = currentPlaylist;
				// The static field is read once into a local so the whole expansion works on one
				// playlist; with none set, control goes to the final else, which reports
				// ERROR_EXPANDING with neither filename nor id.
				if (current != null)
				{
					// Playlist id for error reporting.
					final String playlistId = current.id;
					
					// Get intent extras.
					final int filesResId = intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =  intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may still be requested, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}	
					
					// Check for cancellation.
					if (cancelled)
					{
						// This early exit leaves playlistExpander untouched and skips the result
						// checks below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					
					// If current playlist has not been set, abort now.
					else if (current == null) {}
					
					else
					{
						// Get resources.
						final Resources resources = getResources();
						if (resources != null)
						{
							// Set up the expander.
							playlistExpander =
								new Playlist.PlaylistExpander(
								current.id, current.title);
							// onStartCommand can set the flag after the check above but before
							// this assignment, when the field still held the previous expander or
							// null, so the new expander is cancelled here or it would run anyway.
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								playlistExpander.cancel();
							}
							
							if (playlistExpander != null)
							{
								// Add resources to expander.
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								// Description and author are copied onto the expander before
								// expand so the built playlist keeps them; id and title go in
								// through the constructor.
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								
								// Expand the playlist.
								expandedPlaylist = playlistExpander.expand(files,
									titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Check for cancellation.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// A cancelled expander is reported as CANCELLED_EXPANDING even if build
						// returned a playlist, and that playlist is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// Check for failure.
					else if (expandedPlaylist == null)
					{
						// Reached when the resources were null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// If the playlist was expanded successfully, broadcast.
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							// Broadcast a confirmation.
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							// As with LOAD, the expanded playlist becomes current before
							// PLAYLIST_EXPANDED is sent.
							setCurrentPlaylist(expandedPlaylist);
							expandedBroadcast.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							sendBroadcast(expandedBroadcast);
						}
						
						// Save playlist.
						if (saveAfterExpanding) 
						{
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and SAVED or ERROR_SAVING and a second broadcast is sent.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.SAVE".equals(action))
			{
				// Save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// Writes whatever the static current playlist holds; if none was loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
		
		return;
	}
	
	/**
	 * This returns null on cancellation, loader failure, stale data, a missing file or an IO
	 * error. All but cancellation set a status here.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Initialize the playlist loader.
		playlistLoader = new Playlist.PlaylistLoader();
	
		if (playlistLoader != null)
		{
			// Load the file.
			
			try
			{
				// The time is taken before the load so the age is measured from the request. For
				// example, a timestamp 90000000 ms before now with the default limit of 86400000
				// gives age 90000000, which is over the limit, so the status is STALE; a timestamp
				// later than now gives a negative age and is stale too.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled load sets no status and returns null; onHandleIntent sees the
				// cancellation and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled()) {}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long age = now - playlistLoader.timestamp;
					
					// Check data for staleness.
					if (maxAgeMillisecs > 0L &&
						(age < 0L || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					
					// Load the data.
					else
					{
						// getPlaylist is only reached when the data passed the age check.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException fnfe)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist,
		final String filename)
	{
		// On invalid input the status is ERROR_SAVING and the error broadcast carries the filename
		// if it is not null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Get a playlist loader for saving.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				// Save the playlist to a file.
				try
				{
					// SAVED and the PLAYLIST_SAVED broadcast follow only if save returns without
					// an IOException.
					playlistLoader.save(this, filename);
					
					// Set status.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast confirmation.
					final Intent broadcast = new Intent();
					broadcast.setAction(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(broadcast);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Cancel any tasks being performed by the PlaylistManager.
	@Override
	public int onStartCommand(final Intent intent, int flags, int newStartId)
	{
		// onStartCommand runs for every start request before the intent is queued, so a CANCEL
		// takes effect while the worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag is only ever set, here, so it stays true for the rest of this service
				// instance.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, whose
		// CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, newStartId);
	}
	
	// PlaylistManager onCreate routine.
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	// PlaylistManager onDestroy routine.
	@Override
	public void onDestroy()
	{
		// Stop the loader if it's running or waiting,
		// unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel expander too, if it's running or waiting.
		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Returns a reference to the current playlist.
	static Playlist getCurrentPlaylist()
	{
		// The static field is shared by every instance and every caller in the process, so it
		// outlives one service run.
		return currentPlaylist;
	}
	
	// Sets the current playlist.
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper caller)
	{
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = caller.getSharedPreferences(
			SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFS_TAG_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			retVal = PlaylistStatus.valueOf(preferences.getString(
				SHARED_PREFS_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	// Sets the PlaylistManager status ivar and saves the value to
	// SharedPreferences.
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
			SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_TAG_STATUS, newStatus.name());
				// commit writes synchronously, so a receiver calling getStatus after a broadcast
				// sent later in the same request reads the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename,
		final String playlistId)
	{
		// Broadcast an error message.
		final Intent broadcast = new Intent();
		broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, which is why every caller here calls setStatus just
		// before broadcastError.
		broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isLoading(final ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		// Counts EXPANDING as loading; isSaving also counts it, so during an expansion both return
		// true.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper caller)
	{
		// Only EXPANDING matches, unlike the two broader checks above.
		return (getStatus(caller) == PlaylistStatus.EXPANDING);
	}
}
