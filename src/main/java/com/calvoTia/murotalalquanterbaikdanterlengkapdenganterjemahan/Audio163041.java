/*
 * Runs an audio player screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and controls playback by binding to AudioService and sending it start-service
 * intents. Playback state comes back as broadcasts, which AudioServiceReceiver turns into seek
 * bar, time, title and play/pause updates; PlaylistManagerReceiver swaps in playlists that
 * Audio163041_PlaylistManager has loaded or expanded and passes them on to the service. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the local playlist and the
 * service's playlist. The service binding and the three receivers are set up in onStart and
 * released in onStop, and context-menu actions carry the chosen track index through permission
 * callbacks in two fields.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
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

public class Audio163041
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it from ThemeHelper only in
	 * that case, and the share actions use it for their fallback text.
	 */
	int themeId = -1;
	/**
	 * -1 when no sound-permission flow is pending. Otherwise it holds 1, 2 or 3 (ringtone,
	 * notification, alarm), which is also passed as the requestPermissions request code. It is
	 * saved and restored with the instance state so the flow survives recreation.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index that the pending permission flow will act on. It is set and cleared together
	 * with permissionRequestCode, and -1 means no index is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so quick repeated toggles change the text of the toast
	 * already on screen instead of queueing new ones.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, prev and next, the title, the time texts and the "on" state of the
	 * shuffle and repeat indicators. onCreate's call to applyToolbarSwatch replaces this starting
	 * value.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for indicators in their "off" state. applyToolbarSwatch sets it from activeColor,
	 * dimmed through the toolbar theme when one exists.
	 */
	private int inactiveColor = -536870913;

// >=========================================================================< 

	private boolean serviceBound = false;
	/**
	 * Set to true when bindService is called and cleared only in onStop. Together with
	 * serviceBound it stops onStart from binding twice and tells onStop whether unbindService is
	 * needed.
	 */
	private boolean serviceBinding = false;
	/**
	 * Runs once the AudioService binding completes. It makes the service's playlist and this
	 * screen's playlist agree and then brings the controls up to date.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{ 
		@Override 
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{ 
			// The binder is cast to ServiceBinder, and its serviceReference gives the service
			// object, so later code can call the service directly instead of only through intents.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// onStart's own updateSeekBar ran before the binding existed, so the seek bar, times
			// and buttons are refreshed again now that audioService is set.
			updateSeekBar();

			// A service that is already paused stops the current-time blink, which only the state
			// broadcasts would otherwise manage.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.stop();
			}

			// >> Co-ordinate the AudioService's Playlist and our Playlist:

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has no tracks, so it takes this playlist with autoplay off; binding
				// alone therefore starts nothing.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;// >> Yes, use it
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// A refresh asked for before the service was bound is carried out here by playing
				// track 0, and the flag is cleared so it runs only once.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// The indicators read their modes from preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		} 

		@Override 
		public final void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared here; audioService keeps its last reference, so code that
			// checks only for audioService != null can still reach it.
			serviceBound = false;
		}
	};

// >=========================================================================< 

	private AudioService audioService;
	/**
	 * On each tick the runnable applies the current blinkVisible value and then flips it, so
	 * successive ticks alternate between VISIBLE and INVISIBLE. BlinkTimer sets the tick rate.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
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

				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Switches for the context-menu entries. Each one is checked both when the menu is built and
	 * again when its item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true; 
	private boolean shareEnabled = true; 
	private boolean shareMenuEnabled = true; 

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread. Task callbacks post dialog changes through it
	 * so that showDialog and removeDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitleText. It is saved in the instance state, restored in
	 * onCreate, and compared against R.string.no_track to decide whether the stopped state clears
	 * the title.
	 */
	private String statusText;
	/**
	 * Looked up lazily. onStop and playTrack set it to null, which makes the next
	 * setTrackTitleText look it up again and lets updateSeekBar fill in the title.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Polls the service position once a second. It posts itself again only while isPlaying is
	 * true, so pausing or stopping ends the loop by itself. updateSeekBar and the Playing
	 * broadcast start it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null) 
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position yet. The bar gets -1 but the text shows
					// 0:00 rather than a formatted negative time.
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

					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

// >=========================================================================< 

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reacts to AudioService broadcasts by updating the seek bar, time texts, title, play/pause
	 * buttons and list rows. It is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// >> Listener for broadcasts from AudioService if our playlist is playing:

			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing a playlist that matches
			// ours, so playback started from another list never changes this screen.
			if (isPlayingCurrentPlaylist() == false) return;

			// >> State Changed:

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name not in PlaybackState and
				// NullPointerException if the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// A new track is loading: show the service's now-playing text, show the pause
					// button, start the blink and reset the bar and time to zero.
					case Preparing:
					{
						if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop sets seekBar to null, so the Stopped case finds the view again
						// before resetting it to zero.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The no_track message stays on screen; any other title is cleared once
						// playback stops.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitleText("");
						}
						break;
					}

					case Playing:
					{
						// updateSeekBar resets the bar's maximum from the duration and restarts
						// the one-second progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Paused shows the play button and stops the blink without resetting the
						// bar or time.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.stop();
						break;
					}

					default:
					{
						break;
					}
				}

				// Runs after every state change so that list rows drawing a playing or paused mark
				// are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			 
			// >> Seek Position Changed:

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Progress uses the same units as audioService.getPosition and getDuration. A
					// missing extra reads as 0.
					int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			// >> Now Playing Text Changed:

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT"); 

				// A missing or empty title shows the no_track string. A real title that arrives
				// while the service is stopped is blanked, unless the screen is already showing
				// no_track. For example, status "Listening to A", state Stopped and new text "B"
				// give an empty title.
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
							{
								trackTitle = "";
							}
						}
					}
				}

				setTrackTitleText(trackTitle);
			}

			// >> Error:

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

				// A null message leaves the current title in place.
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

// >=========================================================================< 

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

// >=========================================================================< 

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Keeps the cache service and asks it to load this screen's cache data file as soon as it
		// is bound.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{ 
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio163041_cache.dat");
		} 

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;// The receiver should not have a handle to a non-existent service
		}
	};

// >=========================================================================< 

	private AudioCacheService cacheService;
	/**
	 * Set while the cache service is bound; cacheConnection clears it on disconnect.
	 */
	private boolean cacheBound;
	private CacheHandle cacheHandle;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

// >=========================================================================< 

	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready. onCreate sets it
	 * to false, and refreshList and onServiceConnected clear it after acting on it.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists
	 * and is saved and restored.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A request to show refresh progress made before refreshMenuItem existed. onCreateOptionsMenu
	 * carries it out, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshVisible;
	/**
	 * The playlist shown in the list. The receivers and convergePlaylist may replace it with the
	 * service's instance or a newly loaded one.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, because matches compares against the old
				// list. It is also true when the service has no playlist at all.
				boolean servicePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				// The loaded playlist carries the modes it was saved with; the modes in
				// preferences override them so the user's latest choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163041_PlaylistManager.get_current_playlist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// convergePlaylist runs before refreshList so that the current index carried
					// over from the service is already set when the adapter redraws.
					convergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();

					// The service receives the new list only if it was playing the old one or had
					// none, so playback from another list is not interrupted.
					if (servicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Paused playback of this list stops the blink that updateSeekBar and the
					// broadcasts would otherwise leave running.
					updateSeekBar();

					if ((audioService != null)
						&& (isPlayingCurrentPlaylist())
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null) blinkTimer.stop();
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that there is no save here because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// progress is hidden even when no playlist came back.
				boolean servicePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163041_PlaylistManager.get_current_playlist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					convergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (servicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a status name PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) 
					{
						// Only an expansion failure ends the refresh progress; other errors leave
						// the menu as it is.
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

// >=========================================================================< 
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * Brings the cache service's records into line with the playlist and the real playback state
	 * on a worker thread, and returns whether any record changed. It reads the activity's fields
	 * from that thread, and the loops check isCancelled on every track so that onStop's cancel
	 * ends the work soon.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio163041 owner;

		@Override
		protected final Object doInBackground(Object[] theInfos)
		{
			boolean dataChanged = false;

			if ((playlist != null) && (cacheService != null))
			{
				// Both settings are read once per run, so a change made during the loop takes
				// effect only on the next sync.
				boolean deleteMissingFiles = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean servicePlaying = playlist.matches(audioService.getPlaylist());
					// The current item counts only when the service is playing this playlist;
					// otherwise AudioItem.empty() stands in for it during matching.
					AudioItem currentItem = (servicePlaying ? audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = playlist.size();

					for (int trackIndex = 0; ((trackIndex < playlistSize) && (isCancelled() == false)); trackIndex++)
					{
						AudioItem theItem = playlist.getItem(trackIndex);

						if (theItem != null)
						{
							String url = theItem.url;
							boolean trackMatched = theItem.matches(currentItem);

							if (cacheService.contains(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);

								// A downloaded record keeps its flag only when caching is enabled
								// and the file exists on disk. With caching disabled, for example,
								// every downloaded record is reset and dataChanged becomes true.
								if (cacheItem.downloaded && ((deleteMissingFiles && isCachedFileAvailable(url)) == false))
								{
									cacheService.setDownloaded(url, false);
									dataChanged = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;

								// When auto-download is on, a queued cacheable non-live item is
								// started; live streams are never downloaded.
								if (downloadQueued && (currentState == CacheItem.CacheState.QUEUED))
								{
									// >> Queued but not downloading, start it now if it's cacheable:

									if (theItem.isCacheable() && (theItem.type.isLiveStream() == false))
									{
										cacheService.download(theItem.url, false, false);
									}
								}
								else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
									&& ((servicePlaying == false) || (trackMatched == false)))
								{
									// >> Stream is marked as playing/streaming but it's not, correct this:

									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// >> Mark the current track with the service's actual state:

							if (servicePlaying && trackMatched)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are checked; play
					// states are left as they are.
					int playlistSize = playlist.size();

					for (int trackIndex = 0; ((trackIndex < playlistSize) && (isCancelled() == false)); trackIndex++)
					{
						AudioItem theItem = playlist.getItem(trackIndex);

						if (theItem != null)
						{
							String url = theItem.url;

							if (cacheService.contains(url) && cacheService.getItem(url).downloaded
								&& ((deleteMissingFiles && isCachedFileAvailable(url)) == false))
							{
								cacheService.setDownloaded(url, false);
								dataChanged = true;
							}
						}
					}
				}
			}

			// The result is boxed, because the raw AsyncTask passes Object into onPostExecute.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object dataChanged)
		{
			// The list is redrawn only for a run that was not cancelled and changed at least one
			// record.
			if ((isCancelled() == false) && ((Boolean) dataChanged) && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

// >=========================================================================< 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Builds the controls and list, restores dialog and permission state, and then picks where
		// the playlist comes from: expandable playlists load asynchronously through the playlist
		// manager, and other playlists are built at once from the resource arrays.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163041_activity_title);

		// >> Inflate the control layout:

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep their layout id, which onToolbarSwatchReady
			// uses to find them as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// >> Set up control buttons:

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// >> Set up the RecyclerView:

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so RecyclerView can skip relayout when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// >> Restore state:

		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);
		boolean wasGettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info dialog that was open or still fetching before recreation. It lowers the
			// playlist load's max age below to 0.
			wasGettingTrackInfo = ((pendingTrackInfoItem != null) || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			// Restores the refresh and expandability flags and any pending permission flow; both
			// permission values default to -1, meaning nothing is pending.
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		// A recreated activity never carries over a pending refresh.
		pendingRefresh = false;

		// >> Get the Playlist to use:

		if (Audio163041_PlaylistManager.isLoading(this) == false)
		{
			// Whether the track resources need expanding by the playlist manager rather than
			// building directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163041_track_types, R.array.Audio163041_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes a max age of 0 when a track-info dialog was open or in progress before
				// recreation, and one day otherwise. The manager answers with a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				startPlaylistLoad(((showingTrackInfo == false) && (wasGettingTrackInfo == false)) ? 86400000L : 0L);// 1 day
			}
			else
			{
				// A non-expandable playlist is built directly from four parallel resource arrays
				// (files, titles, descriptions, types) under a fixed id, with the modes taken from
				// preferences.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio163041/playlist_593566_417767_163041";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio163041_track_files,
					R.array.Audio163041_track_titles, R.array.Audio163041_track_descriptions,
					R.array.Audio163041_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The playlist records this activity's class name.
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else// Playlist is currently loading
		{
			// Expandability is worked out again only for a fresh instance; a recreated one keeps
			// the values restored from the bundle.
			if (savedInstanceState == null)// A new instance of the activity
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163041_track_types, R.array.Audio163041_track_files);
			}

			// An expansion already running shows the refresh progress at once; the EXPANDED or
			// error broadcast hides it.
			if (Audio163041_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// >> Get the initial display rotation:

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// Keeps the current display rotation.
			lastRotation = display.getRotation();
		}

		// -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarSwatch(-1);
	}

	// ##########[ App-Specific Methods ]##########

	private String getNowPlayingText(AudioItem theTrack)
	{
		// Builds share text as "title (artist, album, year)" followed by the URL for remote
		// tracks, leaving out empty parts. For example, title T, artist A, no album, year Y and a
		// local file give "T (A, Y)". A track with no title uses its URL alone, and an empty
		// result stays empty instead of being wrapped in listening_to.
		String nowPlaying = "";

		if (theTrack != null)
		{
			// >> Track title:

			if ((theTrack.title != null) && (theTrack.title.length() > 0))
			{
				nowPlaying = theTrack.title;

				// >> Artist, Album, Year:

				String artist = theTrack.artist;
				String album = theTrack.album;
				String year = theTrack.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					nowPlaying += " (";

					if (hasArtist)
					{
						nowPlaying += artist;

						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// >> Url, if it's a stream:

				if (theTrack.isRemote())
				{
					// Adds a space separator only when there is already text before the URL.
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += theTrack.url;
				}
			}
			else if ((theTrack.url != null) && (theTrack.url.length() > 0))// No title, just a url (stream) or filename
			{
				nowPlaying = theTrack.url;
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void requestStoragePermission(int ringtoneType, int trackPosition)
	{
		// The code and index are stored before any prompt, because the dialog listeners and
		// onRequestPermissionsResult run later and read them from these fields.
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			    // Android advises showing a rationale first. Tapping OK then makes the request
			    // with the stored code, and the answer comes to onRequestPermissionsResult.
			    showPermissionDialog(getString(R.string.file_save_permission_request),
			    	new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int buttonId)
						{
							switch (buttonId)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio163041.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								}

								// Declining, or any other button, ends the flow by clearing both
								// pending values; cancelling the dialog does the same.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// The request code is the sound type (1 to 3), which onRequestPermissionsResult
				// maps back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Permission is already granted, so the sound is set at once: 1 maps to TYPE_RINGTONE,
			// 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other codes do nothing.
			switch (ringtoneType)
			{
				case 1:
				{
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void startPlaylistLoad(long maxAge)
	{
		// Asks the playlist manager to load the saved playlist file, which it may reject as older
		// than maxAge. The result comes back to PlaylistManagerReceiver.
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.LOAD",
			null, this, Audio163041_PlaylistManager.class);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163041_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	// ##########[ ContextMenuListener Implementation ]##########

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex)
	{
		// The menu group encodes the action and the item id carries the playlist index, which
		// onContextItemSelected reads back. An invalid index or a missing playlist produces an
		// empty menu.
		if ((playlist != null) && (playlist.isValidIndex(menuItemIndex)))
		{
			AudioItem theItem = playlist.getItem(menuItemIndex);

			if (theItem != null)
			{
				menu.setHeaderTitle(theItem.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that hasTelephony reports as phones.
			if ((ringtoneEnabled) && (hasTelephony()))
			{
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// ##########[ PlaylistItemListener Implementation ]##########

	@Override
	public final void onItemClick(int playlistIndex)
	{
		// A negative index from the adapter is ignored.
		if (playlistIndex >= 0)
		{
			playTrack(playlistIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// ##########[ Overrides ]##########

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio163041_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// One shared static checker decides whether the parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override 
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen. If the permission was granted and a flow is pending, the flow
		// continues to the storage-permission step; otherwise both pending values are cleared.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View target)
	{
		if (target != null)
		{
			int targetId = target.getId();

			// Play hands the service this playlist and asks it to play the playlist's current
			// index, or 0 when there is no playlist. Nothing happens until the service is bound.
			if (targetId ==  R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (targetId ==  R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (targetId ==  R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (targetId ==  R.id.prev)
			{
				// When the service is playing this list, the service changes track. Otherwise only
				// the local index moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (targetId ==  R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (targetId == R.id.indicator_shuffle)
			{
				// The toggle turns SEQUENTIAL into SHUFFLE and any other mode into SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (targetId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// onCreateContextMenu sets the item id to the playlist index; -1 means the item did not
		// come from that menu.
		int menuItemId = menuItem.getItemId();

		if (menuItemId == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// >> Set Ringtone:

			case 1:
			{
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first. Without it the user is sent to the
					// system screen, and the storage step follows from onActivityResult with the
					// same code and index.
					if (canWriteSettings())
					{
						requestStoragePermission(1, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(1, menuItemId);
					}
				}

				break;
			}

			// >> Set Notification Sound:

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(2, menuItemId);
					}
				}

				break;
			}

			// >> Set Alarm Sound:

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(3, menuItemId);
					}
				}

				break;
			}

			// >> Share:

			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem theItem = playlist.getItem(menuItemId);

						if (theItem != null)
						{
							// The share text comes from the chosen item. If it is empty, the theme
							// name is used in the listening_to string instead.
							String thePitch = getNowPlayingText(theItem);
					        if (thePitch.length() == 0) thePitch = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

							// >> Now share it:

							shareIntent = new Intent(Intent.ACTION_SEND);
						        shareIntent.setType("text/plain");
						        shareIntent.putExtra(Intent.EXTRA_TEXT, thePitch);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			// >> Track Info:

			case 6:
			{
				if (playlist != null)
				{
					AudioItem theTrack = playlist.getItem(menuItemId);

					if (theTrack != null)
					{
						theTrack.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = theTrack;
						showDialog(3);// Get Track Info Progress
					}
				}
				
				break;
			}

			// >> Download:

			case 11:
			{
				if (playlist != null)
				{
					AudioItem theItem = playlist.getItem(menuItemId);

					// Only cacheable, non-live items are downloaded. The bound cache service is
					// used directly when present; otherwise a DOWNLOAD intent with AUTOPLAY true
					// asks AudioCacheService to do it.
					if ((theItem != null) && (theItem.isCacheable()) && (theItem.type.isLiveStream() == false))
					{
						if (cacheService != null)
						{
							cacheService.download(theItem.url, false, true);
						}
						else
						{
							// >> Ask the service to to it:

							Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
	                            null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
							downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}

			// >> Download Only:

			case 12:
			{
				if (playlist != null)
				{
					AudioItem theItem = playlist.getItem(menuItemId);

					// Same as Download, except that the intent fallback sends AUTOPLAY false.
					if ((theItem != null) && (theItem.isCacheable()) && (theItem.type.isLiveStream() == false))
					{
						if (cacheService != null)
						{
							cacheService.download(theItem.url, false, false);
						}
						else
						{
							// >> Ask the service to to it:

							Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
	                            null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
							downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				break;
			}

			// >> Cancel Download:

			case 13:
			{
				// Cancelling needs a bound cache service; there is no intent fallback for this
				// action.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem theItem = playlist.getItem(menuItemId);

					if (theItem != null)
					{
						cacheService.cancelDownload(theItem.url);
					}
				}

				break;
			}

			// >> Stream Play:

			case 14:
			{
				// Both stream play and stream pause call playTrack for the chosen index.
				playTrack(menuItemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// >> Stream Pause:

			case 15:
			{
				playTrack(menuItemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// >> Stream Stop:

			case 16:
			{
				if (audioService != null)
				{
					// Acts only when the chosen row is the current track of the playlist the
					// service is playing. Case 16 sends the pause action and case 17 the stop
					// action, both with autoplay off.
					if ((playlist != null)
						&& (playlist.matches(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(menuItemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			// >> Stream Shut Down:

			case 17:
			{
				if (audioService != null)
				{
					if ((playlist != null)
						&& (playlist.matches(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(menuItemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			// >> Stream Reset:

			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean refreshList = false;

					// For the current track the service seeks to 0 and the cached progress is
					// reset. For any other track only the cached progress is reset, which needs a
					// bound cache service.
					if ((playlist.matches(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(menuItemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(menuItemId), 0);
						}

						refreshList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(menuItemId), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// >> Delete Download:

			case 19:
			{
				if (playlist != null)
				{
					AudioItem theItem = playlist.getItem(menuItemId);

					if (theItem != null)
					{
						// Deletes through the bound service when present, otherwise through a
						// DELETE intent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteItem(theItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
	                            null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
							startService(deleteIntent);
						}
					}
				}

				break;
			}

			// >> Unknown item:

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every group handled above reports the item as consumed, even when its guards skipped the
		// action.
		return true;
	}

	private View trackInfoView;
	/**
	 * True while the track-info dialog is showing. The dialog's OK and cancel clear it; it is
	 * saved with the instance state so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown by the info dialog. setTrackInfo fills them, and they are saved and
	 * restored so a recreated dialog shows the same data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), cleared when the fetch
	 * ends or is cancelled, and saved as a Parcelable under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back empty; isNewErrorHtml skips fetching it
	 * again. It is volatile because task callbacks may run on other threads.
	 */
	volatile String lastErrorHtml;

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		// Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while
		// fetching. Other ids go to the base class.
		switch (dialogId)
		{
			case 2:// Show Track Info
			{
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int buttonId)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
	
			case 3:// Get Track Info
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch, clears the pending
						// item and removes the managed dialog. With no task running, it is only
						// dismissed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}	
	
			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
	
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is always shown in the toolbar with its icon; otherwise the item is
		// removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

		    if (shareItem != null)
	    	{
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is carried out now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshVisible)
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

	@Override
	protected void onDestroy()
	{
		// Stops the blink, cancels any running info fetch and drops the service reference so later
		// callbacks find it null.
		super.onDestroy();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding so that refreshList can scroll back
				// to it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}

			// >> Stop:

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				itemHandled = true;
				break;
			}

			// >> Share:

			case R.id.share:
			{
				String thePitch = "";

				// The share text prefers the service's now-playing text (ignoring the no_track
				// message) followed by the remote URL. Without a service track it uses the local
				// current item, and if that is empty too it falls back to the theme name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null)
						&& (nowPlaying.length() > 0)
						&& (nowPlaying.equals(getString(R.string.no_track)) == false))
					{
						thePitch = getString(R.string.listening_to, nowPlaying);
					}

					// >> Also add the url, if appropriate:

					AudioItem theTrack = audioService.getCurrentItem();

					if ((theTrack != null) && (theTrack.isRemote()))
					{
						if (thePitch.length() > 0) thePitch += " ";
						thePitch += theTrack.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					thePitch = getNowPlayingText(playlist.getCurrentItem());
				}

		        if (thePitch.length() == 0) thePitch = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

				// >> Now share it:

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
			        shareIntent.setType("text/plain");
			        shareIntent.putExtra(Intent.EXTRA_TEXT, thePitch);
				startActivity(shareIntent);

				itemHandled = true;
				break;
			}

			// >> Repeat Options:

			case R.id.repeat_mode_all:
			{
				// The repeat menu options need a playlist; without one the item falls through to
				// the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
						itemHandled = true;
				}

				break;
			}

			// >> Shuffle Options:

			case R.id.shuffle_mode_on:
			{
				// The shuffle options apply the mode but leave itemHandled false, so the base
				// class also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}
		}

		return (itemHandled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position on every pause so refreshList can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog theDialog)
	{
		super.onPrepareDialog(dialogId, theDialog);

		// Fills dialog 2 from the trackInfo fields. Each of artist, album, year, shoutcast and
		// description shows its heading, line and text only when the value is non-empty, and is
		// hidden otherwise.
		if (dialogId == 2)// Show Track Info
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null)
						{
							// The scroll is posted so that it runs after the dialog has been laid
							// out; scrolling earlier would have no content height to move through.
							scroll.post(new Runnable()
							{
								@Override 
								public final void run()
								{ 
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3)// Get Track Info
		{
			// Dialog 3 starts the fetch. Live streams use MetadataFetchTask unless the URL last
			// gave no metadata. Assets are read through a file descriptor, and any other track
			// goes through RemoteMetadataTask.
			AudioItem theTrack = pendingTrackInfoItem;

			if (theTrack != null)
			{
				if (theTrack.type.isLiveStream())// Stream
				{
					if (isNewErrorHtml(theTrack.url))
					{
						pendingTrackInfoItem = theTrack;

						final AudioItem trackItem = theTrack;

						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
						{
							@Override 
							public void onMetadataLoaded(final TrackMetadata info)
							{
								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(final String url, final int code)
							{
								showTrackInfo(trackItem, TrackMetadata.empty());
							}
						};
	    
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{theTrack.url});
					}
					else
					{
						// This stream gave nothing last time, so the dialog opens at once with
						// empty metadata and no new fetch.
						showTrackInfo(theTrack, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = theTrack;

					final AudioItem trackItem = theTrack;

					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override 
						public void onTrackInfo(final TrackInfo info)
						{
							if (info != null)
							{
								// The file's tags are not shown: the dialog gets no stream metadata.
								showTrackInfo(trackItem, TrackMetadata.empty());
								return;
							}

							// No info came back, so the fetch state is cleared, the progress
							// dialog is removed on the handler's thread and a short failure toast
							// is shown.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override public final void run() { removeDialog(3); }
								});
							}

							Toast.makeText(Audio163041.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
						}
					};
    
					if (theTrack.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;

					    try
					    {
					    	String nextSdCardPath = theTrack.url;

					    	// Asset paths are prefixed with the playlist folder when it is
					    	// non-empty. For example, folder "audio" and URL "a.mp3" open
					    	// "audio/a.mp3".
					    	if ((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false))
					    	{
								nextSdCardPath = playlist.folder + "/" + nextSdCardPath;
					    	}

					    	assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(nextSdCardPath)});
					    }
					    catch (IOException e)
					    {
					    	// An asset that cannot be opened ends the fetch quietly: the state is
					    	// cleared and the progress dialog removed, with no toast.
					    	e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
									}
								});
							}
					    }
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{theTrack.url});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override public final void run() { removeDialog(3); }
				});
			}
		}
	}

	private boolean isNewErrorHtml(String url)
	{
		// A null URL is never treated as new, so it never starts a metadata fetch.
		return ((url != null) && (url.equals(lastErrorHtml) == false));
	}

	// >> Fills the track info fields from the item and any stream metadata:

	private void setTrackInfo(AudioItem theTrack, TrackMetadata metadata)
	{
		// Metadata is compared by reference with TrackMetadata.empty(), so only that exact
		// instance counts as "no metadata".
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineBreak = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				// The stream's current song title goes after the track title, separated by a blank
				// line.
				trackInfoTitle = theTrack.title + lineBreak + lineBreak + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = theTrack.title;
			}

			// Builds a five-line block: online or offline status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append((metadata.online != 0)
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineBreak)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(lineBreak)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(lineBreak)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(lineBreak)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = theTrack.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = theTrack.description;
	}

	void showTrackInfo(final AudioItem theTrack, final TrackMetadata metadata)
	{
		// May be called from task callbacks. The fetch state is cleared straight away, and the
		// dialog swap is posted to the handler so it runs on the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(theTrack, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that produced no metadata is remembered, so the next info
					// request for it skips the fetch.
					if (theTrack.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) lastErrorHtml = theTrack.url;
				}
			});
		}
	}

	private void requestWriteSettingsPermission(int permissionRequest, int trackPosition)
	{
		// Stores the pending flow, then offers the system write-settings screen for this package.
		// OK starts it with request code 50, which onActivityResult handles; declining or
		// cancelling clears the flow.
		permissionRequestCode = permissionRequest;
		pendingTrackIndex = trackPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent permissionIntent = new Intent(
							            Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								startActivityForResult(permissionIntent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu option that matches the shuffle mode in preferences: shuffle_mode_off
		// for SEQUENTIAL, shuffle_mode_on otherwise.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleOptionItem = shuffleSubMenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (shuffleOptionItem != null) shuffleOptionItem.setChecked(true);
			}
		}

		// The same variables are reused for the repeat submenu; a mode not listed leaves
		// repeat_mode_off checked.
		shuffleItem = menu.findItem(R.id.repeat_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem shuffleOptionItem = shuffleSubMenu.findItem(itemId);

				if (shuffleOptionItem != null) shuffleOptionItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grant array counts as denial. On success the stored index is set as the
				// sound type matching the request code.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Both pending values are cleared whatever the outcome, including denials and codes passed
		// to the base class.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// >> See if the playlist has been updated, and load if necessary:

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio163041_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);// 1 Day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is written only while a fetch is pending, so a restore finds null otherwise.
		if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// value is saved.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionRequestCode", permissionRequestCode);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The play mode is read again each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds at most once per start. The binding flags stay set until onStop unbinds.
		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;
			Intent bindIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if the field is null. onStop unregisters them and sets
		// the fields to null, so every onStart registers a fresh set.
		if (audioServiceReceiver == null)
		{
			// >> Set up player broadcast receiver:

			IntentFilter actionFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();

	        if (audioServiceReceiver != null)
	        {
	            registerAppReceiver(audioServiceReceiver, actionFilter);
	        }
		}

		if (ringtoneReceiver == null)
		{
			// >> Set up ringtone broadcast receiver:

			IntentFilter actionFilter = new IntentFilter(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();

	        if (ringtoneReceiver != null)
	        {
	            registerAppReceiver(ringtoneReceiver, actionFilter);
	        }
		}

		if (playlistReceiver == null)
		{
			// >> Set up playlist broadcast receiver:

			IntentFilter actionFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();

	        if (playlistReceiver != null)
	        {
	            registerAppReceiver(playlistReceiver, actionFilter);
	        }
		}

		// Sets the seek bar's enabled state; once the binding completes, onServiceConnected
		// refreshes it again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back when the screen stops, unless the manager is
		// already saving.
		if ((playlistExpandable) && (Audio163041_PlaylistManager.isSaving(this) == false))
		{
			savePlaylistFile();
		}

		// The cache sync is cancelled because its worker reads fields that are about to go stale.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when the binding is complete or still in progress, and clears both flags so the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cached views are dropped so they are looked up again later, and updateSeekBar uses the
		// null titleView to refill the title.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int theColor, int statusBarColor)
	{
		// -1 means no swatch color, which keeps the previous toolbarColor on the controls bar.
		if (theColor != -1)
		{
			toolbarColor = theColor;

			LinearLayout toolbarView = (LinearLayout) findViewById(R.id.music_controls);

			if (toolbarView != null)
			{
				toolbarView.setBackgroundColor(toolbarColor);
			}
		}

		// Control tints are then worked out again from the status bar color, where -1 falls back
		// to the toolbar theme.
		applyToolbarSwatch(statusBarColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// ##########[ Helper Methods ]##########

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null)
        {
			// SHUFFLE keeps the current drawable and only changes the tint; SEQUENTIAL and any
			// other mode reset the drawable and use the inactive tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE:
				{
					indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
        }
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// The local playlist takes the mode and is reshuffled each time SHUFFLE is chosen.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist gets the same mode whether or not it is the list shown here.
		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentFromLocal = (playlist != null) ? (servicePlaylist.matches(playlist) == false) : true;

				if (differentFromLocal)// The service's playlist object is not ours, so shuffle it too
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
		// synchronously.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{	
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorButton != null)
        {
			// ONE_TRACK uses the repeat-one drawable with the active tint, ALL_TRACKS the plain
			// repeat drawable with the active tint, and OFF or any other mode the plain drawable
			// with the inactive tint.
			switch (repeatMode)
			{
				case OFF:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
        }
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
		// preference, in that order.
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{	
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void applyToolbarSwatch(int statusBarColor)
	{
		// >> Handle control colors (-1 means use the toolbar theme):

		if (statusBarColor == -1)
		{
			// With -1 the active color comes from the toolbar theme's primary color; if there is
			// no toolbar theme, activeColor keeps its previous value.
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
		{
			activeColor = statusBarColor;
		}

		// The inactive color starts as the active color and is dimmed through the toolbar theme
		// when one exists.
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
		}

		// >> Play button:

		ImageView indicatorButton = (ImageView) findViewById(R.id.play);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Pause button:

		indicatorButton = (ImageView) findViewById(R.id.pause);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Track title:

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		// >> Current time:

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		// >> Previous button:

		indicatorButton = (ImageView) findViewById(R.id.prev);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Next button:

		indicatorButton = (ImageView) findViewById(R.id.next);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Shuffle indicator:

		indicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Repeat indicator:

		indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorButton != null)
        {
			indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		// >> Total time:

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			// The shared toast is created once and then only has its text replaced.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastText);
		        toast.show();
			}
		}
	}

	/**
	 * Background color of the controls bar, set from the toolbar swatch.
	 */
	private int toolbarColor;

	private void expandPlaylist()
	{
		// Places an empty playlist with this screen's id and modes in the manager's static slot,
		// then sends the resource array ids so the manager can fill it in and save it. The refresh
		// progress stays visible until the EXPANDED or ERROR_EXPANDING broadcast.
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio163041_PlaylistManager.class);

		// >> Set up the playlist:

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio163041/playlist_593566_417767_163041";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio163041_PlaylistManager.set_current_playlist(builder.build());

		// >> Add everything needed to expand it:

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163041_track_files);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163041_track_titles);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163041_track_descriptions);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163041_track_types);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163041_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshAction();
	}

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only swap its playlist so the list keeps
			// its state.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163041));
			}
			else// May need to set data without changing anything else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			// >> Restore position:

			SharedPreferences data = getPreferences(MODE_PRIVATE);

			if (data != null)
			{
				int savedIndex = data.getInt("listIndex", 0);

				if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
			}

			// A pending refresh plays track 0 when the service is stopped, or paused on a
			// different list, and then clears the flag.
			if ((pendingRefresh) && (playlist != null) && (audioService != null))
			{
				boolean playingSameTracks = playlist.matches(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (playingSameTracks == false)))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name that
		// RepeatMode does not define. The fallback below runs only if getSharedPreferences
		// returned null.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		// >> We may not have preferences yet, so if we don't, get it from the playlist or service:

		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws on a stored name that
		// ShuffleMode does not define. The fallback below runs only if getSharedPreferences
		// returned null.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// >> We may not have preferences yet, so if we don't, get it from the playlist or service:

		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Records the first fully visible row; -1, meaning no row is fully visible (for
			// example an empty list), is stored as 0.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (currentIndex == -1) currentIndex = 0;

			SharedPreferences data = getPreferences(MODE_PRIVATE);

			if (data != null)
			{
				SharedPreferences.Editor editor = data.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", currentIndex);

					// The playlist's playback state name and current index are stored beside the
					// scroll position.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service reference exists and its playlist matches this screen's
		// playlist.
		return ((audioService != null)
			  && (playlist != null)
			  && (playlist.matches(audioService.getPlaylist())));
	}

	private boolean isCachedFileAvailable(String url)
	{
		// True only when the cache service is bound, the URL is non-empty and the cached file
		// exists on disk.
		return ((cacheService != null) && (url != null) && (url.length() > 0)
			&& (new File(cacheService.getFilePath(url)).exists()));
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime write-settings permission, so it counts as granted.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this) : true);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A device counts as having no telephony only when its TelephonyManager reports
		// PHONE_TYPE_NONE; a null manager counts as telephony.
		return ((telephonyService == null)// Tablet
			|| (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void showRefreshAction()
	{
		// If the menu item exists, its action view is expanded now. Otherwise the request is
		// remembered for onCreateOptionsMenu to carry out.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshVisible = false;
		}
		else
		{
			refreshVisible = true;
		}
	}

	private void hideRefreshAction()
	{
		// Always clears the remembered request, even when the menu has not been built yet.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshVisible = false;
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTrackTitleText(String trackTitle)
	{
		// statusText is updated even when the title view cannot be found, so saved state and later
		// comparisons still see the latest text.
		statusText = trackTitle;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(trackTitle);
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private void updateSeekBar()
	{
		// The view is looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service is playing this playlist; otherwise it is
			// disabled and its values are left untouched.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is the service duration, in the same units as the positions and
					// progress values.
					seekBar.setMax(audioService.getDuration());

					// The title is refilled only when the view reference was dropped by onStop or
					// playTrack.
					if (titleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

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

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop, which stops itself once playback is no
					// longer running.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);// 1 Second
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Dragging seeks the service
				// only while it is playing this list, but the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
							{
								if (fromUser && (audioService != null))
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}

									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar bar) { }

							@Override
							public final void onStopTrackingTouch(SeekBar bar) { }
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setAsSound(int trackPosition, int soundType)
	{
		// Checked in order: external storage is mounted, a playlist exists, the index is valid,
		// the track is not a live stream, and a ringtone needs telephony. Each failure shows its
		// own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem theItem = (playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null);

			if (theItem != null)
			{
				if (theItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
				else if ((hasTelephony() == false) && (soundType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; its result is broadcast back to SetRingtoneReceiver.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", theItem);
					setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types used by this screen have names; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only when the service is playing this playlist, and exactly one of play
		// and pause is visible.
		playing = ((playing) && (isPlayingCurrentPlaylist()));
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by buttonId; the back
		// key goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaylistFile()
	{
		// The manager reads the playlist from its static slot, which is set just before the SAVE
		// intent is sent.
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163041.PlaylistManager.action.SAVE",
			null, this, Audio163041_PlaylistManager.class);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163041_playlist.json");
		Audio163041_PlaylistManager.set_current_playlist(playlist);
		startService(playlistIntent);
	}

	// >=========================================================================< 

	private void convergePlaylist(Playlist serverPlaylist)
	{
		// Carries the service's playback position over onto a newly loaded or expanded playlist,
		// then makes that playlist the service's.
		if ((audioService != null) && (serverPlaylist != null))// We may be merging a new list with the old one
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// When the service holds a different object with the same tracks as the new list,
				// the current index is carried over. The service's own index is used if it still
				// points at its current item; otherwise the item is searched for in the new list,
				// first by item and then by URL.
				if (servicePlaylist.equals(playlist) == false)
				{
					// A service playing some other list is left completely untouched.
					if (servicePlaylist.matches(serverPlaylist) == false) return;

					// >> Get the index of the playing item in the service playlist:

					int newIndex = servicePlaylist.getCurrentIndex();

					if ((newIndex == -1)// No track playing, try matching to the current item
						|| (AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()) == false))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// For example, if the service index 4 no longer holds its current item
							// Y and Y sits at index 7 of the new list, 7 becomes the new current
							// index.
							newIndex = serverPlaylist.indexOf(currentItem);

							if (newIndex == -1)// Content is the same but we don't have the index
							{
								newIndex = serverPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// >> If we have an item for the current track, set the position

					if (serverPlaylist.isValidIndex(newIndex))
					{
						serverPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The service's playback state is copied so the list rows show the correct playing
				// or paused mark.
				serverPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(serverPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private void playTrack(int trackIndex)
	{
		// The local index is set first. The adapter lookup then checks the index, and nothing is
		// sent without both an item and a service.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem nextItem = (adapter != null ? adapter.getItem(trackIndex) : null);

		if ((nextItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Setting titleView to null makes updateSeekBar refill the title with the new
			// now-playing text.
			titleView = null;// Refresh the title

			// With no binding yet, the play intent is also used to bind, and onServiceConnected
			// later refreshes the controls.
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
}
