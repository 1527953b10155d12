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
 * Manages a playlist.
 * Handled actions:
 * <ul>
 * <li>{@link #ACTION_LOAD Load}</li>
 * <li>{@link #ACTION_SAVE save}</li>
 * <li>{@link #ACTION_EXPAND expand}</li>
 * <li>{@link #ACTION_CANCEL cancel}</li>
 * </ul>
 */
public class Audio162547_PlaylistManager extends IntentService
{

	/** Intent action: load playlist. */
	private static final String ACTION_LOAD =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.action.LOAD";
	/** Load action intent extra: playlist file name. */
	public static final String EXTRA_FILENAME =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
	/** Load action intent extra: number of milliseconds after which a loaded playlist is stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Intent action: save playlist. */
	private static final String ACTION_SAVE =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.action.SAVE";

	/** Intent action: expand playlist. */
	private static final String ACTION_EXPAND =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.action.EXPAND";
	/** Expand action intent extra: playlist files resource ID. */
	public static final String EXTRA_FILES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
	/** Expand action intent extra: playlist descriptions resource ID. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Expand action intent extra: titles resource ID. */
	public static final String EXTRA_TITLES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	/** Expand action intent extra: track types resource ID. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Expand action intent extra: save playlist after expanding? */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Intent action: cancel loading, saving or expanding a playlist. */
	public static final String ACTION_CANCEL =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.action.CANCEL";

	/** Error loading/expanding action intent extra: playlist ID. */
	public static final String EXTRA_PLAYLIST_ID =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID";

	/** Error action intent extra: status. */
	public static final String EXTRA_STATUS =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";

	/** Broadcast: error loading/saving/expanding playlist. */
	private static final String BROADCAST_ERROR =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.broadcast.ERROR";

	/** Broadcast: playlist loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast: playlist not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast: playlist saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast: playlist expanded. */
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Preference keys. */
	private static final String PREF_KEY = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162547.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name, so renaming a PlaylistStatus constant
	 * makes readStatus throw IllegalArgumentException on a value saved before the rename.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/** Playlist. */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread, and the reverse.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Kept in step with the persisted value by setStatus; broadcastError and the not-loaded
	 * broadcast read this copy, not the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // transient status

	/** Creates the service with a worker thread named after this class. */
	public Audio162547_PlaylistManager()
	{
		// IntentService handles queued intents one at a time, in order, on this single worker
		// thread.
		super(Audio162547_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Gets the playlist.
	 * 
	 * @return the playlist if it is loaded, <code>null</code> otherwise
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives a stopped service instance; only load, expand and
		// setCurrentPlaylist replace it.
		return Audio162547_PlaylistManager.currentPlaylist;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename
	 *           file name
	 * @param maxAgeMS
	 *           number of milliseconds after which a loaded playlist is stale; zero or less means it never is
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS)
	{
		Playlist playlist = null;
		// A new loader replaces the previous one so that onStartCommand and onDestroy cancel the
		// load that is running now.
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null)
		{
			try
			{
				// load playlist and check its age
				final long loadAt = System.currentTimeMillis();
				this.storage.load(this, filename);
				// On cancel no status is set here, so it stays LOADING and null is returned; the
				// caller handles that case.
				if (!this.storage.isCancelled() && !this.storage.hasFailed())
				{
					// a positive maximum age makes playlists older than it, or dated in the future, stale
					final long ageMS = loadAt - this.storage.timestamp;
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS))
					{
						// A stale playlist is not returned; the caller then sends
						// PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!this.storage.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads playlist manager status.
	 * 
	 * @param context
	 *           context
	 * @return status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// setStatus must use the same file name or the two sides drift
		// apart.
		final SharedPreferences sharedPreferences = context.getSharedPreferences(Audio162547_PlaylistManager.PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			status =
					sharedPreferences.contains(Audio162547_PlaylistManager.PREF_KEY_STATUS) ? PlaylistStatus.valueOf(sharedPreferences
							.getString(Audio162547_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
							: PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * Sets the playlist.
	 * 
	 * @param playlist
	 *           the playlist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio162547_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist
	 *           playlist to save
	 * @param filename
	 *           file name
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty file name goes straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Setting SAVING first stops onDestroy from cancelling this loader partway through a
			// write.
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null)
			{
				try
				{
					this.storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// notify listeners
					final Intent intent = new Intent();
					intent.setAction(Audio162547_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio162547_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Returning here skips the error path; any IOException falls through to
					// ERROR_SAVING.
					return;
				}
				catch (final IOException exception)
				{
					exception.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves the extra out.
		broadcastError(filename, null);
	}

	/**
	 * Sets playlist manager status.
	 * 
	 * @param status
	 *           new status
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field is updated first so a following broadcastError reports the new status.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(Audio162547_PlaylistManager.PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(Audio162547_PlaylistManager.PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so isLoading and the other static checks see the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts error.
	 * 
	 * @param filename
	 *           playlist file name to be added to intent - may be <code>null</code>
	 * @param playlistId
	 *           the playlist ID to be added to intent - may be <code>null</code>
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// notify listeners
		final Intent intent = new Intent();
		intent.setAction(Audio162547_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, since it is read from the field.
		intent.putExtra(Audio162547_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(Audio162547_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Audio162547_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Is the playlist being expanded?
	 * 
	 * @param context
	 *           context
	 * @return <code>true</code> if the playlist is being expanded, <code>false</code> otherwise
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return Audio162547_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being loaded?
	 * 
	 * @param context
	 *           context
	 * @return <code>true</code> if the playlist is being loaded, <code>false</code> otherwise
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio162547_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving, because an expand can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being saved?
	 * 
	 * @param context
	 *           context
	 * @return <code>true</code> if the playlist is being saved, <code>false</code> otherwise
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio162547_PlaylistManager.readStatus(context);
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
		// cancel loader
		if (this.status != PlaylistStatus.SAVING
				&& this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
		{
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expander
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio162547_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio162547_PlaylistManager.EXTRA_FILENAME);
				// Without the extra a playlist goes stale after 24 h (86,400,000 ms); zero or a
				// negative value means never stale.
				final long maxAge = intent.getLongExtra(Audio162547_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 24 hrs
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was loaded.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// notify listeners
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio162547_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers find the new one through getCurrentPlaylist.
							Audio162547_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio162547_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// notify listeners
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio162547_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcastIntent.putExtra(Audio162547_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio162547_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio162547_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding works on the currently loaded playlist; with none loaded, the error
				// carries neither ID nor file name.
				final Playlist playlist = Audio162547_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					// read extras: playlist ID, resource IDs, file name
					final String playlistId = playlist.id;
					final int filesResId =
							intent.getIntExtra(Audio162547_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Audio162547_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Audio162547_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio162547_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio162547_PlaylistManager.EXTRA_FILENAME);
					// A null file name still passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio162547_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// expand playlist
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.cancelled) {
								// A cancel may have arrived before this expander was assigned
								this.expander.cancel();
							}
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and title go through the constructor; the remaining
								// metadata is copied across here.
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.info = playlist.info;
								this.expander.image = playlist.image;
								expandedPlaylist =
										this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand yields CANCELLED_EXPANDING even if a
					// playlist was produced.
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
							// notify listeners
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio162547_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio162547_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Audio162547_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio162547_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio162547_PlaylistManager.EXTRA_FILENAME);
				// With no loaded playlist this ends in ERROR_SAVING.
				savePlaylist(Audio162547_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audio162547_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel must be handled here on the main thread; onHandleIntent would only see it
			// after the running intent finished.
			if (Audio162547_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancel loading or expanding a playlist
				this.cancelled = true;
				if (this.storage != null)
				{
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
