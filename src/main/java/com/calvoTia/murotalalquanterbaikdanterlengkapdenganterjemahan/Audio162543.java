/*
 * Shows one fixed audio playlist, drives playback through a bound AudioService, and keeps the
 * on-screen controls in step with that service's broadcasts. The playlist is either built at once
 * from four parallel resource arrays or loaded and expanded in the background by the
 * Audio162543_PlaylistManager service. That service's result broadcasts are handled by
 * PlaylistManagerReceiver, which adopts the new playlist and hands it on through syncWithService.
 * The fields playlist, playerService and cacheService are shared by the connection callbacks,
 * receivers, click handlers and menus, and most of them check playerService for null because it
 * only exists while bound. onStart binds and registers the receivers, and onStop saves, unbinds
 * and unregisters; track-info dialogs and ringtone permission requests keep their pending state in
 * fields that survive recreation through onSaveInstanceState.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the transport buttons, on playlist rows and on their context menus. The same
 * activity instance is passed three times to PlaylistAdapter, once for each of those roles.
 */
public class Audio162543 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Runs when bindService in onStart or playTrack connects. It stores the service, then
	 * reconciles the service's playlist with the one on screen. If the service's playlist is
	 * non-empty and matches, the activity adopts the service's object. If the service's playlist
	 * is null or empty, the activity hands its own over. If the service's playlist is a different
	 * non-empty one, both are left as they are.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		         final IBinder service)
		{
			ServiceBinder binder;
			
			// The IBinder is cast to ServiceBinder, so this connection only works with services
			// whose binder is that class.
			binder = (ServiceBinder)service;
			
			playerService = (AudioService)binder.serviceReference.get();
			// serviceBound is set before the UI updates below, which read playerService and the
			// bound state.
			serviceBound = true;
			
			// Update any controls that reflect the service's state.
			updateSeekBar();
			// A paused track of this playlist makes the current-time text start blinking at once,
			// instead of waiting for the next STATE_CHANGED broadcast.
			if (isPlayingThisPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null)
			{
				if (playerService != null)
				{
					Playlist servicePlaylist;
					
					// If the service holds the same playlist the activity is
					// displaying, use the service's instance instead.
					servicePlaylist = playerService.getPlaylist();
					// An empty service playlist is handled like a missing one, so the else branch
					// gives the service the activity's playlist.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.matches(servicePlaylist))
						{
							// From here on both sides share one Playlist object, so a change to
							// its current index or modes from either side is seen by the other.
							// The adapter is pointed at the same object.
							playlist = servicePlaylist;
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							
							final PlaylistAdapter adapter;
							
							adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// The service had nothing to play, so it takes the displayed playlist
						// without being told to start.
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
					}
					
					// If refresh has been requested, start playing the
					// first track, using the new playlist
					if (pendingRefresh)
					{
						// pendingRefresh is cleared after the single playTrack(0) call, so a later
						// reconnect does not start playback again.
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
			
			// Icons are read from the stored preferences, not from the playlist, so they show the
			// user's last choice even before a playlist exists.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Binding to the cache service stores it in cacheService. On connect it asks the service to
	 * load its state from CACHE_FILENAME. A disconnect clears both the bound flag and
	 * cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		         final IBinder service)
		{
			ServiceBinder binder;
			
			binder = (ServiceBinder)service;
			
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			
			cacheService.requestLoad(CACHE_FILENAME);
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};
	
	/**
	 * Each tick of the blinker flips blinkVisible, so the current-time text alternates between
	 * visible and invisible. stopBlinking stops the timer and forces the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and current-time text once, then re-posts itself every 1000 ms while
	 * the service reports playing. The loop ends on its own when playback stops, or when onStop
	 * sets seekBar to null, because the runnable then neither updates nor re-posts.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					final int position;
					
					position = playerService.getPosition();
					// A position of -1 means the service has no position, so the text falls back
					// to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying())
					{
						// Cue subsequent progress update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Receives playback broadcasts from AudioService. Every broadcast is dropped unless the
	 * service's playlist matches the one on screen, so controls for another playlist stay
	 * unchanged. After a state change the list adapter is refreshed so each row can redraw its
	 * playing state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action;
			
			action = intent.getAction();
			
			// Ignore broadcasts that are for other playlists
			if (isPlayingThisPlaylist())
			{
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateString;
					
					stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must hold the name of a PlaybackState constant. Enum.valueOf
					// throws if it is missing or unknown.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						// While preparing, the title comes from the service and the pause button
						// is shown, so the user can cancel a slow start. Progress is reset to 0.
						case Preparing:
							if (playerService != null)
							{
								setTrackTitle(playerService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// A stop clears the title, except when the title already shows the
						// no_track text, which is kept.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// A pause shows the play button and makes the elapsed time blink.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					
					RecyclerView.Adapter adapter;
					
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPos;
						
						// The extra carries the new position, in the same units as the seek bar
						// maximum set in updateSeekBar. A missing extra counts as 0.
						seekPos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying;
					
					nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// An empty or missing now-playing text becomes the no_track string. When the
					// service is stopped, any other text is blanked instead, unless the title
					// currently shows no_track.
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if (playerService != null)
						{
							if (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null)
								{
									if (!statusText.equals(getString(R.string.no_track)))
									{
										nowPlaying = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
				{
					final String message;
					
					message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action;
			
			action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * the displayed one, gets the stored repeat and shuffle modes, is synced with the player
	 * service and is redrawn. A failed load falls back to expanding from resources. An
	 * ERROR_EXPANDING status only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action, statusString;
			
			action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean serviceNeedsUpdate;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;
				
				serviceNeedsUpdate = false;
				
				// This must be decided before playlist is replaced below. matches compares
				// against the playlist the activity showed until now, so the service is updated
				// only if it had no playlist or was following that one.
				if ((playerService != null) && ((playerService.getPlaylist() == null)
						|| (playerService.getPlaylist().matches(playlist))))
				{
					serviceNeedsUpdate = true;
				}
				// The stored preferences win over whatever modes the loaded playlist carried, so
				// the user's last choice survives a reload.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				
				// The manager passes the playlist through its static current-playlist slot rather
				// than in the intent. A null there leaves the screen as it was.
				newPlaylist = Audio162543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncWithService may move the new playlist's current index to the track the
					// service is on before the list is redrawn, so the highlighted row matches
					// playback.
					syncWithService(playlist);
					
					refreshPlaylistView();
					updateModeIcons();
					// The loaded playlist is saved back with the modes applied above.
					savePlaylist();
					
					if (serviceNeedsUpdate)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updateSeekBar();
					
					if (playerService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The file could not be used, for example because it was older than the cut-off
				// passed to loadPlaylistFromFile, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceNeedsUpdate;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;
				
				serviceNeedsUpdate = false;
				
				// As in the loaded case, this must be checked against the old playlist before it
				// is replaced below.
				if ((playerService != null) && ((playerService.getPlaylist() == null)
						|| (playerService.getPlaylist().matches(playlist))))
				{
					serviceNeedsUpdate = true;
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				
				newPlaylist = Audio162543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					
					refreshPlaylistView();
					updateModeIcons();
					
					// No save is requested here, because expandPlaylist already asks the manager
					// to save after expanding.
					if (serviceNeedsUpdate)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist arrived, so a failed expansion does
				// not leave it spinning.
				hideRefreshAction();
			}
			else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.ERROR".equals(action))
			{
				statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status;
					
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}
	
	/**
	 * A background pass that brings the cache service's per-item records in line with the files on
	 * disk and with the player's state. It returns Boolean true when any record changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, because
	 * doInBackground uses it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio162543 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean result;
			
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled, queueUnplayed;
				
				// Both settings are read once per run. With caching off, every downloaded flag is
				// cleared below.
				cacheEnabled = CacheSettings.isCacheEnabled();
				queueUnplayed = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null)
				{
					boolean servicePlaylistIsSameAsActivity;
					AudioItem serviceItem;
					int i, count;
					
					// Only when the service plays this playlist is its current item used for
					// comparison. Otherwise AudioItem.empty() stands in as the comparison target.
					servicePlaylistIsSameAsActivity =
							activity.playlist.matches(activity.playerService.getPlaylist());
					serviceItem = servicePlaylistIsSameAsActivity
							? activity.playerService.getCurrentItem() : AudioItem.empty();
					
					count = activity.playlist.size();
					result = false;
					for (i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item;
						
						// Synchronize the cache state of each playlist item
						// with the playback state of the service.
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUriString;
							boolean sameAsService;
							
							itemUriString = item.url;
							sameAsService = item.matches(serviceItem);
							if (activity.cacheService.contains(itemUriString))
							{
								CacheItem cacheItem;
								CacheItem.CacheState state;
								
								cacheItem = activity.cacheService.getItem(itemUriString);
								// Clear the downloaded flag if the cached file is gone
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(itemUriString)))
								{
									activity.cacheService.setDownloaded(itemUriString, false);
									result = true;
								}
								
								state = cacheItem.state;
								// With auto-download on, queued entries are asked to download
								// again. Live streams and items that are not cacheable are
								// skipped.
								if (queueUnplayed && (state == CacheItem.CacheState.QUEUED))
								{
									// Request the queued download again
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!servicePlaylistIsSameAsActivity || !sameAsService))
								{
									// Playback of this item has stopped
									activity.cacheService.setStatus(itemUriString, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused. In any other service state its record is
							// left untouched.
							if (servicePlaylistIsSameAsActivity && sameAsService)
							{
								if (activity.playerService.isPlaying())
								{
									if (activity.playerService.isStreaming())
									{
										activity.cacheService.setStatus(itemUriString, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setStatus(itemUriString, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.playerService.isPaused())
								{
									activity.cacheService.setStatus(itemUriString, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only the downloaded flags can be checked, since
					// there is no playback state to compare with.
					int i, count;
					
					count = activity.playlist.size();
					result = false;
					for (i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item;
						
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUriString;
							
							itemUriString = item.url;
							// Clear the downloaded flag if the cached file is gone
							if (activity.cacheService.contains(itemUriString)
									&& activity.cacheService.getItem(itemUriString).downloaded
									&& !(cacheEnabled && activity.isCachedFilePresent(itemUriString)))
							{
								activity.cacheService.setDownloaded(itemUriString, false);
								result = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				result = false;
			}
			
			return new Boolean(result);
		}
		
		@Override
		protected final void onPostExecute(final Object value)
		{
			Boolean changed = (Boolean)value;
			// Unboxes the result. A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	
	/**
	 * Root of the inflated track-info dialog layout, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * When true, the next playlist handed to the service starts at track 0. The flag is cleared in
	 * onServiceConnected or refreshPlaylistView once that is done.
	 */
	private boolean pendingRefresh;

	/**
	 * The track-info dialog content and scroll offset. These are saved in onSaveInstanceState and
	 * restored in onCreate so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the menu choice until the fetch
	 * reports back or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live stream whose metadata came back empty. hasNewHtml compares against it so the
	 * same URL is not fetched again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Play hands the displayed playlist to the service and starts it at the playlist's current
	 * index. Pause and stop forward to the service. Previous and next forward to the service only
	 * when it plays this playlist; otherwise they just move the local cursor and redraw.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (playerService != null)
					{
						// Play replaces whatever playlist the service held, even one from another
						// screen.
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;

						Intent playIntent = new Intent(playerService.getPlayAction(), null, this,
								playerService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
						this.startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (playerService != null)
					{
						Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
								playerService.getClass());
						this.startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (playerService != null)
					{
						Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
								playerService.getClass());
						this.startService(stopIntent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this,
								playerService.getClass());
						this.startService(prevIntent);
					}
					else
					{
						if (playlist != null)
						{
							// The service is on another playlist, so only the highlighted row
							// moves and nothing starts playing.
							playlist.previous();
							
							RecyclerView.Adapter adapter;
							
							adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(playerService.getNextAction(), null, this,
								playerService.getClass());
						this.startService(nextIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							
							RecyclerView.Adapter adapter;
							
							adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Tapping the shuffle icon toggles between SEQUENTIAL and SHUFFLE, judged by
					// the stored preference rather than the playlist field.
					if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(
										R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Each tap advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
					// ALL_TRACKS, ALL_TRACKS back to OFF.
					switch (loadRepeatMode())
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(
									R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Negative positions, such as a row no longer attached to the adapter, are ignored.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds the row menu. Each entry's item id is the row position and its group id picks the
	 * action, and onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound and 4 share. The ringtone entry appears only on devices
	 * with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem;
			
			audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio162543_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Called when the user returns from the system write-settings screen. If the permission is now
	 * granted, the stored request continues to the storage check; if not, the pending request is
	 * dropped. Other request codes go straight to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set; -1 in either means there is nothing to resume.
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
				{
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Saves what cannot be rebuilt from the service or the playlist manager: the track-info dialog
	 * content and scroll offset, an unfinished info fetch, refresh-spinner flags, the title text
	 * and an unfinished permission request. The keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		View scrollView;

		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// trackInfoScrollY keeps its last value and is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionCode", pendingPermissionCode);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, and then
	 * decides where the playlist comes from. If the manager is idle, an expandable playlist is
	 * loaded from its saved file, and a non-expandable one is built at once from the resource
	 * arrays. If the manager is busy, the activity waits for its broadcast and shows the spinner
	 * while it expands.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		boolean savedShowingTrackInfo, restoredTrackInfo;

		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio162543_activity_title);
		
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// the stub's.
			musicControls.setInflatedId(View.NO_ID);

			// Swap in the content ViewStub
			View contentView = musicControls.inflate();
			if (contentView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the id as not yet resolved. It is later used to get the app name for share
		// text.
		if (appNameResId == -1)
		{
			appNameResId = ThemeHelper.getThemeId(this);
		}

		savedShowingTrackInfo = false;
		restoredTrackInfo = false;
		if (savedInstanceState != null)
		{
			// showingTrackInfo must be restored here because the framework rebuilds the dialogs
			// after onCreate, and onPrepareDialog fills the info dialog only while it is true.
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The title text is shown right away so the header does not flash empty until the
			// service reports.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		pendingRefresh = false;
		if (!Audio162543_PlaylistManager.isLoading(this))
		{
			String playlistUrl = "Audio162543/playlist_593566_417767_162543";
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162543_track_types, R.array.Audio162543_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist if it is less than 24 hours old, unless
				// track information is being shown.
				long cutOffAgeMilliseconds;
				// When the info dialog was showing or being fetched, 0 is passed instead of the
				// 24-hour limit.
				cutOffAgeMilliseconds = (!savedShowingTrackInfo && !restoredTrackInfo)
						? 86400000L : 0L;
				loadPlaylistFromFile(cutOffAgeMilliseconds);
			}
			else
			{
				// Expansion not required, load playlist synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
				// The expander is built from the files, titles, descriptions and types arrays,
				// which are read in parallel by index.
				expander.id = playlistUrl;
				expander = expander.fromResources(this,
						R.array.Audio162543_track_files,
						R.array.Audio162543_track_titles,
						R.array.Audio162543_track_descriptions,
						R.array.Audio162543_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation these flags already came from the saved state, so they are only
			// computed on a fresh start.
			if (savedInstanceState == null)
			{
				// The playlist is being loaded or expanded in the background.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio162543_track_types, R.array.Audio162543_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio162543_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Tint the icons according to the toolbar theme.
		applyColorTheme(-1);
	}
	
	/**
	 * DialogTrackInfo wraps the inflated info layout. Closing it either way clears
	 * showingTrackInfo, so it is not rebuilt after recreation. DialogGetTrackInfo is an
	 * indeterminate progress dialog whose cancel aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DialogTrackInfo:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DialogGetTrackInfo:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog, rather than dismissing it, makes the next
							// showDialog create a fresh one and run onPrepareDialog again.
							removeDialog(DialogGetTrackInfo);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Cancels any running info fetch and stops the blinker so neither touches the destroyed views.
	 * The service reference is dropped here; unbinding happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		playerService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	/**
	 * A swatch color of -1 means none, and the controls row keeps its background. The title text
	 * color is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			
			final LinearLayout controlsRow = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsRow != null)
			{
				controlsRow.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(swatchTitleTextColor);
	}
	
	/**
	 * iconColor paints the active controls and text. tintColor is the inactive variant used for
	 * shuffle and repeat when they are off. With -1 and no toolbar theme attribute (id 0),
	 * iconColor keeps its previous value.
	 */
	private void applyColorTheme(final int swatchTitleTextColor)
	{
		final TextView titleView, currentTimeText, totalTimeText;
		final ImageView playIconView, pauseIconView, prevIconView, nextIconView,
				shuffleIconView, repeatIconView;
		
		if (swatchTitleTextColor == -1)
		{
			int themeId;
			
			// Choose the icon color depending on the toolbar theme.
			themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			// Use the foreground color from the swatch for the controls.
			iconColor = swatchTitleTextColor;
		}
		
		// tintColor starts as iconColor, so without a toolbar theme the on and off states of
		// shuffle and repeat look the same.
		tintColor = iconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}

		playIconView = (ImageView)findViewById(R.id.play);
		if (playIconView != null)
		{
			playIconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		pauseIconView = (ImageView)findViewById(R.id.pause);
		if (pauseIconView != null)
		{
			pauseIconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(iconColor);
		}

		currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(iconColor);
		}

		prevIconView = (ImageView)findViewById(R.id.prev);
		if (prevIconView != null)
		{
			prevIconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		nextIconView = (ImageView)findViewById(R.id.next);
		if (nextIconView != null)
		{
			nextIconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIconView != null)
		{
			shuffleIconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null)
		{
			repeatIconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(iconColor);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Binds to AudioService and registers the three receivers. serviceStartRequested stops a
	 * second bindService call during the gap before onServiceConnected sets serviceBound. Each
	 * receiver field is null after onStop, so registering again on the next start is allowed.
	 */
	@Override
	protected void onStart()
	{
		Intent intent;
		IntentFilter filter;

		super.onStart();
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound)
		{
			if (!serviceStartRequested)
			{
				serviceStartRequested = true;
				intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE
				// extra travel with the bind intent.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		
		// Show current playback state of the service in the UI.
		updateSeekBar();
	}
	
	/**
	 * Undoes onStart. An expandable playlist is saved unless a save is already running. The player
	 * service is unbound even if only the bind request was pending. The cached title and seek bar
	 * views are cleared, and the progress loop stops once seekBar is null.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio162543_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		// cancel(true) also interrupts the background pass, and its onPostExecute then skips the
		// list redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		// The spinner is collapsed and progressPending cleared, so it is not shown again on return
		// unless onCreate or onRestart asks for it.
		hideRefreshAction();
	}
	
	/**
	 * Asks the manager service to load the saved playlist file, refusing a file older than the
	 * given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromFile(final long cutOffAgeMilliseconds)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.LOAD",
				null, this, Audio162543_PlaylistManager.class);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cutOffAgeMilliseconds);
		this.startService(intent);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. A back-press
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog;
		
		dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					listener).setNegativeButton(android.R.string.cancel,
					listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * One Toast instance is created lazily and reused, with its text replaced on each call. Null
	 * or empty messages show nothing.
	 */
	private void showToast(final String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns true when html is non-null and differs from lastBadHtml. Callers pass a stream URL,
	 * so a stream whose last fetch came back empty is not fetched again.
	 */
	private boolean hasNewHtml(final String html)
	{
		boolean result;
		
		result = ((html != null) && (!html.equals(lastBadHtml)));
		
		return result;
	}
	
	/**
	 * A null or empty URI, or no cache service, counts as no file. Otherwise the path comes from
	 * the cache service and is checked on disk.
	 */
	private boolean isCachedFilePresent(final String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Lower-cases the literal "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the sharing text "title (album, artist, year)", leaving out empty parts. For example,
	 * title A with album B, artist C and year D gives "A (B, C, D)". Without an album it gives "A
	 * (C, D)", and with only a year it gives "A (D)". Remote items get " " plus their URI
	 * appended. With no title, the URI is used, or "" if there is none. A non-empty result is
	 * wrapped in the listening_to string; "" is returned as is.
	 */
	private String describeTrack(final AudioItem item)
	{
		String title, album, artist, year, result;
		
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.year;
				
				boolean hasAlbum, hasArtist, hasYear;
				
				hasAlbum = (album != null) && (album.length() > 0);
				hasArtist = (artist != null) && (artist.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else if (hasYear)
						{
							title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
			}
			else
			{
				final String uri;
				
				uri = item.url;
				if ((uri != null) && (uri.length() > 0))
				{
					title = item.url;
				}
				else
				{
					title = "";
				}
			}
		}
		else
		{
			title = "";
		}
		
		// Compose the sharing text.
		result = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		
		return result;
	}

	/**
	 * The new mode goes on the local playlist and on the service's playlist, and the local one is
	 * shuffled. The service's playlist is shuffled too, unless it already has the same order as
	 * the local one, for example when both fields hold the same object just shuffled. The mode is
	 * saved and the icon updated.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
	{
		Playlist servicePlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		
		// Update the indicator icon in the layout
		updateShuffleIcon(mode);
		
		prefs = getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so loadShuffleMode called right after already sees
				// the new value.
				editor.putString(PreferencePlaylistMode, mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * The service is told the mode directly and the local playlist field is set too, so both
	 * agree. The mode is then saved and the icon updated.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playerService != null)
		{
			playerService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the indicator icon in the layout
		updateRepeatIcon(mode);

		prefs = getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PreferenceRepeatMode, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	/**
	 * The stored name defaults to OFF. The fallback chain below runs only if getSharedPreferences
	 * returns null. A stored value that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode;
		SharedPreferences prefs;

		mode = null;
		prefs = getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PreferenceRepeatMode, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same pattern as loadRepeatMode, with SEQUENTIAL as the stored default and as the final
	 * fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences prefs;

		mode = null;
		prefs = getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PreferencePlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Redraws both mode icons from the stored preferences.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}
	
	/**
	 * Maps the RingtoneManager type constants to display names. These are TYPE_RINGTONE (1),
	 * TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		String result;
		
		switch (ringtoneType)
		{
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
		
		return result;
	}
	
	/**
	 * Stores the request and asks the user to grant WRITE_SETTINGS. OK opens the system screen for
	 * this package, and the answer comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS. Every other outcome clears both pending values.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex)
	{
		String message;

		// WRITE_SETTINGS permission has not been granted, and must be
		// approved by the user
		pendingPermissionCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
		},
				new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(
					final DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Stores the request, then checks storage permission. When it is granted, the ringtone service
	 * starts at once and the pending values are cleared. Otherwise the system prompt is shown,
	 * preceded by a rationale dialog when the platform asks for one. The request code doubles as
	 * the action code (1 ringtone, 2 notification, 3 alarm), which lets onRequestPermissionsResult
	 * map the answer back.
	 */
	private void requestStoragePermission(final int permissionRequestCode, final int trackIndex)
	{
		String message;
		
		pendingPermissionCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission not currently granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show rationale
				message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog,
							final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingPermissionCode is used because the listener
								// runs after this method returns. It holds the same value as
								// permissionRequestCode.
								ActivityCompat.requestPermissions(Audio162543.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
					},
						new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(
								final DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[]
								{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		}
		else
		{
			// Permission has been granted, just do the set ringtone work
			switch (permissionRequestCode)
			{
				case 1:
					startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Refuses, with a toast, when external storage is not mounted, there is no playlist, the index
	 * is invalid or the item is a live stream. A ringtone (type 1) is also refused on a device
	 * without a phone radio. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void startRingtoneService(final int trackIndex, final int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * WRITE_SETTINGS is a special permission only from API 23 (M). Earlier versions return true.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		
		result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}

	/**
	 * Returns true if the telephony manager is unavailable. Otherwise a phone type other than
	 * PHONE_TYPE_NONE counts as telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager telephonyManager;

		result = true;

		telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = (telephonyManager.getPhoneType()
					!= TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}
	
	/**
	 * Exactly one of play and pause is shown. Pause appears only while playing and the service
	 * holds this playlist, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean showAsPause;
		
		// Only show the pause button for the playlist the service is playing
		showAsPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showAsPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showAsPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * The timer may have stopped on an invisible tick, so the text is forced visible. Nothing
	 * happens until currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * If the menu is not built yet, progressPending remembers the request, and onCreateOptionsMenu
	 * shows the spinner once refreshMenuItem exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/**
	 * The playlist must be put in the manager's static slot before the service starts, because the
	 * SAVE action reads it from there rather than from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.SAVE",
				null, this, Audio162543_PlaylistManager.class);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio162543_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Seeds the manager with an expander build that has no tracks, then passes the resource-array
	 * ids so the manager expands in the background and saves afterwards. The result comes back as
	 * PLAYLIST_EXPANDED and the spinner is shown meanwhile. The application context keeps the
	 * intent from referring to this activity.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162543.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio162543_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162543/playlist_593566_417767_162543";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = this.getClass().getName();

		Audio162543_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio162543_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio162543_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio162543_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio162543_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		this.startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. If the service
	 * holds a playlist that neither matches the one on screen nor is the same as newPlaylist, the
	 * method returns early and the service keeps its own playlist. Whenever the playlist is handed
	 * over, startIndex is reset to 0.
	 */
	private void syncWithService(final Playlist newPlaylist)
	{
		if ((playerService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist;
			
			servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Nothing to sync if the service is playing the playlist being viewed
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int serviceTrack;
					
					serviceTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it points at the item the service is
					// really on. Otherwise the item is looked up in the new playlist, first as an
					// item and then by URL. For example, if the service is on the track with URL u
					// and the new playlist holds u at index 4, the new playlist's current index
					// becomes 4.
					if ((serviceTrack == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(serviceTrack), playerService.getCurrentItem())))
					{
						AudioItem serviceTrackItem;
						
						// Search the new playlist for the track that the
						// service is currently playing.
						serviceTrackItem = playerService.getCurrentItem();
						if (serviceTrackItem != null)
						{
							serviceTrack = newPlaylist.indexOf(serviceTrackItem);
							if (serviceTrack == -1)
							{
								serviceTrack = newPlaylist.indexOfUri(serviceTrackItem.url);
							}
						}
						else
						{
							serviceTrack = -1;
						}
					}
					
					// A -1 or out-of-range result leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(serviceTrack))
					{
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}
	
	/**
	 * Moves the local cursor first, then starts the service on that track only if the adapter has
	 * an item there and the service is connected. If the service is not yet bound, the same intent
	 * is used to bind, and onServiceConnected updates the controls.
	 */
	private void playTrack(final int index)
	{
		final PlaylistAdapter adapter;
		
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((((adapter != null) ? adapter.getItem(index) : null) != null) && (playerService != null))
		{
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoPlay(false);
			
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar set the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * statusText keeps the last title so onSaveInstanceState can restore it and the receivers can
	 * compare against it.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar again on each call, because onStop clears it. It is enabled only when
	 * the service holds this playlist. When a track is loaded, it sets the maximum, position and
	 * total time, with -1 values shown as 0:00, and starts the one-second progress loop if
	 * playing. A new change listener is attached each time.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((playerService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// TODO: Can this return a stale duration value from a previous
				// playlist item?
				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(playerService.getNowPlayingText());
					}

					int position;

					position = playerService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration;

					duration = playerService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
					{
						// Only moves made by the user seek. Progress set by code passes fromUser
						// false and is ignored here. The time text follows the thumb even when the
						// service plays another playlist, but the service is left alone then.
						if (fromUser && (playerService != null))
						{
							// The user moved the slider, so set the current playback
							// position to match.
							if (isPlayingThisPlaylist())
							{
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				// Controls are related to a playlist that isn't in the service.
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Saves the first visible row and the playlist's state to the activity's preferences on
		// every pause.
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * For DialogTrackInfo, fills each section from the trackInfo fields and hides its heading,
	 * divider and text when the value is empty. For DialogGetTrackInfo, starts a fetch suited to
	 * the item: a stream metadata fetch for live streams, an asset read for bundled files, or a
	 * remote read otherwise. The callbacks run on a background thread, so all UI work is posted
	 * through handler.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView titleTextView;
		View artistHeading, albumHeading, yearHeading, shoutcastHeading, descriptionHeading;
		View artistLine, albumLine, yearLine, shoutcastLine, descriptionLine;
		TextView artistTextView, albumTextView, yearTextView,
				shoutcastTextView, descriptionTextView;

		if (id == DialogTrackInfo)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text is laid out. Scrolling
							// right away would be limited by the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DialogGetTrackInfo)
		{
			final AudioItem item;
			
			item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Playlist item uses Shoutcast
					if (hasNewHtml(item.url))
					{
						pendingTrackInfoItem = item;
						final MetadataFetchTask.DownloadListener callback;

						callback = new MetadataFetchTask.DownloadListener()
						{
							// Called from a background thread
							@Override
							public final void onMetadataLoaded(final TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						final MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					final TrackInfoListener callback;

					callback = new TrackInfoListener()
					{
						// Called from a background thread
						@Override
						public final void onTrackInfo(final TrackInfo metadata)
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// The progress dialog is removed, not dismissed, so the
										// next request builds a fresh one. A null metadata leaves
										// album, artist and year empty.
										removeDialog(DialogGetTrackInfo);
										trackInfoTitle = item.title;
										trackInfoAlbum = (metadata != null) ? metadata.album : "";
										trackInfoArtist = (metadata != null) ? metadata.artist : "";
										trackInfoYear = (metadata != null) ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DialogTrackInfo);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						String filename, folderPath;
						final AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try
						{
							filename = item.url;

							// Prepend the bundled media folder to make a path that can
							// be used to open the file from the assets folder.
							folderPath = (playlist != null) ? playlist.folder : null;
							// The playlist folder is prepended when set. For example, folder
							// "media" and url "a.mp3" give the asset path "media/a.mp3".
							if ((folderPath != null) && !"".equals(folderPath))
							{
								filename = folderPath + "/" + filename;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (final IOException e1)
						{
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DialogGetTrackInfo);
										Toast.makeText(Audio162543.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						final RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Toast.makeText(Audio162543.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * With real metadata, the stream's song title goes two line breaks below the item title, and a
	 * status block is built. That block holds online or offline, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Metadata that is null or the same object as
	 * TrackMetadata.empty() gives only the item title. Artist, album and year are always cleared,
	 * and the description comes from the item.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		String lineSeparator;

		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast =
					(metadata.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string
							.metadata_status_offline)) + lineSeparator
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a background thread, so only the fields that mark the fetch as finished
	 * are cleared here, and the dialog work is posted to the UI thread. An empty result for a live
	 * stream stores its URL in lastBadHtml, so later requests skip fetching it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DialogGetTrackInfo);

					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogTrackInfo);

					if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty())))
					{
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * The share item is pinned to the toolbar when enabled. The refresh item is kept only when the
	 * playlist can be re-expanded, and any spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuItem shareItem;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.
							SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleMenuItem, menuItem;
		SubMenu shuffleMenu;
		int id;

		shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				id = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = shuffleMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem;
		SubMenu repeatMenu;
		Playlist.RepeatMode repeatMode;

		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so super also receives them. The repeat entries act
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				String message;
				message = "";
				// When the service holds a track, its now-playing text is shared, followed by the
				// URL for remote items. Otherwise the playlist's current item is described. If the
				// result is empty, the text falls back to the app's name.
				if ((playerService != null) && playerService.hasTrack())
				{
					String nowPlaying;
					
					nowPlaying = playerService.getNowPlayingText();
					if (nowPlaying != null)
					{
						if (nowPlaying.length() > 0)
						{
							if (!nowPlaying.equals(getString(R.string.no_track)))
							{
								message = getString(R.string.listening_to, nowPlaying);
							}
						}
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (message.length() > 0)
							{
								message += " ";
							}
							message += currentItem.url;
						}
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							message = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
							ThemeHelper.getThemeName(this,
									appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The first visible row is saved before re-expanding, so refreshPlaylistView can
				// scroll back to it.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The item id carries the row position set in onCreateContextMenu, and the group id selects
	 * the action. A position of -1 and unknown groups go to super. Every handled group returns
	 * true, even when it ended up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int position;
		position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
			case 1: // Set as ringtone
				if (ringtoneMenuEnabled)
				{
					// Write-settings access is needed first. Only then is storage permission
					// checked, and both paths end in startRingtoneService.
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Set as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Set as alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // Share
				if (shareMenuEnabled)
				{
					Intent intent;
					String message;
					
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem;
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String itemText;
							itemText = describeTrack(audioItem);
							if (itemText.length() > 0)
							{
								message = itemText;
							}
							else
							{
								message = getString(R.string.listening_to,
										ThemeHelper.getThemeName(this,
												appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					final AudioItem audioItem;
					
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DialogGetTrackInfo);
					}
				}
				break;
			case 11: // Download and autoplay
				if (playlist != null)
				{
					final AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// With the cache service bound it is called directly. Otherwise the same
						// request goes to it as a DOWNLOAD intent, which starts it if needed. The
						// third argument and the AUTOPLAY extra are true here and false for a
						// plain download.
						if (cacheService != null)
						{
							cacheService.download(
									audioItem.url,
									false,
									true);
						}
						else
						{
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					final AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(
									audioItem.url,
									false,
									false);
						}
						else
						{
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if ((playlist != null) && (cacheService != null))
				{
					final AudioItem audioItem;

					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14: // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play and autoplay
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only on the row that is both current and in the playlist the
				// service holds. Any other row does nothing.
				if ((playerService != null) && (playlist != null)
						&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
							playerService.getClass());
					this.startService(pauseIntent);
				}
				break;
			case 17: // Stop
				if ((playerService != null) && (playlist != null)
						&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
					
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					this.startService(stopIntent);
				}
				break;
			case 18: // Set to start
				if ((playerService != null) && (playlist != null))
				{
					boolean changed;

					// On the playing row, playback is rewound to 0 and its cached progress
					// cleared. On other rows only the cached progress is reset, which needs the
					// cache service.
					if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						
						playerService.seekTo(0);
						
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						
						changed = true;
					}
					else if (cacheService != null)
					{
						// Not the current track -- just set start progress to zero
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}
					if (changed)
					{
						final RecyclerView.Adapter adapter;
						
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cache file
				if (playlist != null)
				{
					final AudioItem audioItem;
					
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Request codes 1 to 3 come from requestStoragePermission and start the matching ringtone type
	 * when granted. A denial or empty result does nothing. The pending values are cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The shuffle icon uses iconColor when on and the dimmer tintColor when off.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode)
	{
		final ImageButton shuffleIcon;

		shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the single-repeat icon. ALL_TRACKS keeps the normal icon in iconColor,
	 * and OFF keeps it in tintColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIcon;

		repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, so the list view keeps
	 * its state. It scrolls to the row saved by savePlaybackPosition. A pending refresh starts
	 * track 0 only if the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		final SharedPreferences prefs;
		
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
						.audio_list_row_audio162543));
			}
			else
			{
				final PlaylistAdapter adapter;

				adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int topPosition;
				
				topPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(topPosition);
				}
			}
			
			// Start playing if refresh was requested and track isn't already playing.
			if (pendingRefresh)
			{
				if (playlist != null)
				{
					if (playerService != null)
					{
						boolean samePlaylist;

						samePlaylist = playlist.matches(playerService.getPlaylist());

						if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist))
						{
							playTrack(0);
						}
						pendingRefresh = false;
					}
				}
			}
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when none is. If a playlist exists, its
	 * playback state and current index are stored as well.
	 */
	private void savePlaybackPosition()
	{
		int index;

		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			final SharedPreferences prefs;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor;
				prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching the displayed one. Whether
	 * it is actually playing is not checked.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result;

		result = false;
		if (playerService != null)
		{
			if (playlist != null)
			{
				result = playlist.matches(playerService.getPlaylist());
			}
		}

		return result;
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On return to an expandable playlist, ads are refreshed and the list is brought up to date
	 * from the manager's last status. An EXPANDED status leads to a fresh expansion, a SAVED
	 * status to a reload from file with the 24-hour limit, and any other status to nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status;

			status = Audio162543_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					// Load the saved playlist if it is less than 24 hours old.
					loadPlaylistFromFile(86400000L);
				}
			}
		}
	}

	private int lastRotation = -1;

	private static final String PLAYLIST_FILENAME = "Audio162543_playlist.json";
	private static final String CACHE_FILENAME = "Audio162543_cache.dat";
	private static final String PreferenceName = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	private static final String PreferenceRepeatMode = "REPEAT_MODE";
	private static final String PreferencePlaylistMode = "PLAYLIST_MODE";
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DialogGetTrackInfo = 3;
	private static final int DialogTrackInfo = 2;
	/**
	 * Kept apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The ringtone action (1 to 3) and row index waiting for a permission answer; -1 in either
	 * means none.
	 */
	int pendingPermissionCode = -1;
	int pendingTrackIndex = -1;
	private static boolean sAutoPlay = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private ImageButton pauseButton;
	private ImageButton playButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	private Playlist playlist;
	private Toast toast = null;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private AudioService playerService;
	private AudioCacheService cacheService;
	private CacheHandle cacheBinding;
	private int toolbarColor;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created on the UI thread, so posting to it moves callbacks from the fetch tasks onto that
	 * thread.
	 */
	private final Handler handler = new Handler();
	int appNameResId = -1;

	/**
	 * Set when bindService has been called but onServiceConnected has not yet run; cleared in
	 * onStop.
	 */
	private boolean serviceStartRequested = false;
	private boolean blinkVisible = false;
	/**
	 * Placeholder colors until applyColorTheme sets the real ones.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;
	private TextView currentTimeView;
	private TextView totalTimeView;
	boolean showingTrackInfo;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private String statusText;
	private boolean playlistExpandable;
}
