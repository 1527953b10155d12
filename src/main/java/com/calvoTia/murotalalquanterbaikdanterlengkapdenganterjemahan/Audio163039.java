/*
 * Shows an audio playlist with playback controls and keeps it in step with a separately running
 * playback service, a cache service and a playlist manager service. The playlist is either built
 * here from resource arrays or loaded and expanded by the manager. The manager's results come back
 * as broadcasts to PlaylistManagerReceiver, which merges the stored shuffle and repeat modes into
 * the list and hands it to the playback service. Playback state, position and now-playing text
 * flow back through AudioServiceReceiver and a once-a-second progress runnable into the seek bar,
 * time labels and play/pause buttons. onStart binds the service and registers the receivers, and
 * onStop undoes both, so service calls here are guarded by a null check on audioService or by
 * isPlaylistPlaying.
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
import android.content.res.AssetManager;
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
 * Activity that lists the tracks, takes row taps and long-press menus through PlaylistAdapter's
 * listener interfaces, and handles the clicks of the control bar's buttons.
 */
public class Audio163039 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Seeds the static autoPlayEnabled flag. The service's own auto-play switch is set separately,
	 * through the setAutoPlay calls below.
	 */
	private static final boolean AUTO_PLAY_ENABLED = true;
	private static final String PLAYLIST_KEY = "playlist_593566_417767_163039";
	/**
	 * Id given to every playlist built here: the class prefix joined to PLAYLIST_KEY with a slash.
	 */
	private static final String PLAYLIST_ID_STRING = "Audio163039/" + PLAYLIST_KEY;
	/**
	 * The LOAD, SAVE and EXPAND intents all carry this same file name, so all three work on one
	 * persisted playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio163039_playlist.json";
	/**
	 * The cache service loads this file as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILE_NAME = "Audio163039_cache.dat";
	/**
	 * Preferences file that holds the repeat and shuffle modes as enum names. setRepeatMode and
	 * setShuffleMode write them, and getRepeatMode and getShuffleMode read them back through
	 * valueOf, so a stored value must stay a valid constant name.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * 86,400,000 ms is 24 hours, the maximum age sent with normal loads and with the reload in
	 * onRestart. onCreate sends 0 instead while track info is pending or shown.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECONDS = 86400000L;
	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills. Preparing
	 * DIALOG_WAITING is what starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from the sound codes 1 to 3, so the two kinds of result cannot be confused.
	 */
	private static final int MODIFY_SETTINGS_PERMISSION = 50;
	/**
	 * Sound codes: each one is the requestCode of requestPermissions and the value kept in
	 * pendingPermissionRequest. onRequestPermissionsResult maps 1, 2 and 3 to the ringtone,
	 * notification and alarm types.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int ALARM_SOUND_PERMISSION = 3;
	/**
	 * Context menu groups. Every item's id carries the track index the menu was opened on, and
	 * onContextItemSelected switches on the group. onCreateContextMenu adds only the track info,
	 * ringtone, notification, alarm and share groups.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 11;
	private static final int DOWNLOAD_IN_BACKGROUND_CONTEXT_MENU_GROUP = 12;
	private static final int DELETE_CACHED_TRACK_CONTENT_MENU_GROUP = 13;
	private static final int ENTRY_CONTENT_MENU_GROUP = 14;
	private static final int ENTRY_INFO_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_CONTEXT_MENU_GROUP = 17;
	private static final int PUT_AT_BEGINNING_CONTEXT_MENU_GROUP = 18;
	private static final int REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP = 19;
	/**
	 * -1 until onCreate resolves it through ThemeHelper. The share actions use it to get a
	 * fallback name.
	 */
	int themeId = -1;
	/**
	 * One static checker shared by every instance of this activity; isParentReachable passes it
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means no request is pending. This field and pendingTrackIndex are set together, cleared
	 * together and saved across recreation, so the chosen track survives a trip to the settings
	 * screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * URL of the last live stream whose metadata came back empty or null. hasNewErrorPage compares
	 * against it, so a second info request for that stream skips the network fetch.
	 */
	volatile String lastErrorPage;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The current playlist. On connect it may be replaced by the service's matching instance, or
	 * by the list the manager loads or expands, so other objects can share it.
	 */
	private Playlist playlist;
	/**
	 * When true, the next service connection, or a refreshList call while a service exists, starts
	 * track 0 and then clears the flag. onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Whether the track resource arrays allow expansion. It decides between loading through the
	 * manager and an inline build, and it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private static boolean autoPlayEnabled = AUTO_PLAY_ENABLED;
	/**
	 * Null until playbackConnection connects. A disconnect only clears serviceBound; the reference
	 * is dropped in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, calls to it are skipped or replaced by
	 * intents sent to the service.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Read again from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message is written into it instead of a fresh toast
	 * being made.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the controls. applyColorTheme overwrites both, and accentColor marks shuffle and
	 * repeat when they are off.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Last text passed to setTrackTitleText. It is kept even when the view is missing, so it can
	 * be saved and restored, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * serviceBound is true while connected. serviceBindRequested stops onStart from binding a
	 * second time before the connection arrives. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
	 * found again, and a null trackTitleView also tells updateSeekBar to refill the title.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The refresh item exists only after onCreateOptionsMenu, and only when needRefreshAction is
	 * set. refreshSpinning remembers a spin requested before that point.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * The track info dialog's view and contents. The strings are saved in onSaveInstanceState and
	 * onPrepareDialog rebuilds the dialog from them, so after rotation the dialog comes back with
	 * the same text and scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Task fetching metadata for pendingTrackInfoItem. Both are cleared when the fetch ends, when
	 * the waiting dialog is cancelled, and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle loadTask;
	/**
	 * Switches for the context and options menu entries. With shareAsAction set, share shows as a
	 * toolbar icon; otherwise the item is removed from the menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The visibility that the next blink tick applies to the current time label; each tick flips
	 * it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler created with the activity. The metadata callbacks post their dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Passes this activity and the "material" key to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Fixed switches: playback and now-playing sync are on, seek bar debugging and auto-resume are
	 * off. isAutoResumeEnabled is what feeds setAutoPlay, so no code here tells the service to
	 * auto-resume.
	 */
	private static boolean isPlaybackSyncEnabled()
	{
		return true;
	}

	private static boolean isSeekBarDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingSyncEnabled()
	{
		return true;
	}

	private static boolean isAutoResumeEnabled()
	{
		return false;
	}

	/**
	 * Connection to the playback service. On connect it keeps the service instance, refreshes the
	 * seek bar and reconciles the two playlists. It then plays a pending refresh and redraws the
	 * shuffle and repeat indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be the app's ServiceBinder holding a reference to the service; the
			// cast fails for any other IBinder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// This runs after audioService is set, because updateSeekBar reads the duration and
			// position from it.
			updateSeekBar();
			isSeekBarDebugEnabled();

			// Reconnecting to a paused service that plays our playlist starts the time label
			// blinking again.
			if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. A service with no playlist gets ours. A matching one replaces ours,
				// so the screen and the service share one object with its index and state. A
				// different playlist is left alone, and its playback continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Send playlist to service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoResumeEnabled());
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoResumeEnabled());
					isAutoResumeEnabled();
					// The adapter can still be missing when the playlist is being loaded by the
					// manager, since only refreshList creates it.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isAutoResumeEnabled();

				// A refresh requested before the connection now plays the first track, because the
				// service exists.
				if (pendingPlaylistRefresh)
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from the service.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		// Only the flag drops; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it keeps the instance and loads the cache file;
	 * on disconnect it clears the flag and loadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(CACHE_FILE_NAME);
			isAutoResumeEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			loadTask = null;
			isAutoResumeEnabled();
		}
	};

	/**
	 * Receives the state, position, now-playing text, track change and error broadcasts of the
	 * playback service; it is registered in onStart. Every broadcast is ignored unless the service
	 * holds a playlist matching ours, so another playlist's playback cannot move this screen's
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaylistPlaying())
			{
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateChangeType = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					int playerTypeId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant;
					// Enum.valueOf throws for null or for any other name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChangeType);
					switch (state)
					{
						// A track is being prepared: show its title and the pause button, stop the
						// blinking, and reset the position to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}

							updatePlayPauseVisibility(true);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop clears seekBar, so it is looked up again here.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked, unless it already reads no_track, which is
							// left showing.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}

							break;
						case Playing:
							// Playing: reload the duration, position and progress timer, show
							// pause, and stop the blinking with the label left visible.
							isPlaybackSyncEnabled();
							updateSeekBar();

							updatePlayPauseVisibility(true);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused: show play and blink the time label.
							updatePlayPauseVisibility(false);
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change of our playlist.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The broadcast position is applied to the bar as it is, and TimeFormatter
						// turns it into the label text.
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						isSeekBarDebugEnabled();
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingSyncEnabled();
					String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other text is
					// blanked unless the label already shows no_track, matching the Stopped branch
					// above.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}

					setTrackTitleText(text);
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
				{
					// The error text replaces the title; a null message changes nothing.
					String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone result broadcasts. Both actions are received, and
	 * neither branch changes the screen.
	 */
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

	/**
	 * Handles the playlist manager's replies. Loaded and expanded lists are adopted with the
	 * stored modes, synced to the service and shown. An unloadable file triggers an expansion, and
	 * an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it tests the old list: the service is
				// handed the new list only if it had no playlist or was on ours.
				boolean playlistBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The stored modes win over whatever the loaded file carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163039_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Sync playlist current index and play state to service, if service is alive.
					syncServicePlaylist(playlist);

					// Update list.
					refreshList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// The merged list, with the stored modes and the service's index, is written
					// back through the manager.
					savePlaylistState();

					// Update service.
					if (playlistBound)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update playback state.
					isPlaybackSyncEnabled();
					updateSeekBar();
					isSeekBarDebugEnabled();
					// As on connect, a service paused on our list starts the blinking again.
					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}
					isAutoResumeEnabled();
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist from raster data.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, but no save is sent from here, since the expansion
				// was requested with SAVE_AFTER_EXPANDING. The refresh spinner stops afterwards.
				boolean playlistBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163039_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Sync playlist current index and play state to service, if service is alive.
					syncServicePlaylist(playlist);

					// Update list.
					refreshList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// Update service.
					if (playlistBound)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoResumeEnabled();
				}

				// Runs even when no playlist came back, so the spinner stops after an empty
				// expansion too.
				hideRefreshAction();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status must be a PlaylistStatus name or valueOf throws. Only ERROR_EXPANDING
				// stops the spinner.
				String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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

	/**
	 * Receiver for cache service broadcasts; its handler makes no change to the screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoResumeEnabled();
		}
	}

	/**
	 * Blinks the current time label while playback is paused: each tick applies blinkVisible and
	 * then flips it. The Paused handling starts it, and Preparing, Stopped and Playing stop it and
	 * force the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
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
	 * Updates the seek bar and the current time while a track is playing, once a second.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// A position of -1 means none, and the label then shows 0:00. The runnable reschedules
		// itself only while the service reports playing, so after a pause it stays idle until
		// updateSeekBar posts it again.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Check one second from now.
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					isSeekBarDebugEnabled();
				}
			}
		}
	};

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio163039_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The control bar and the list are created from this layout before onCreate looks up their
		// views.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Wires the controls and the list, restores saved state, and then obtains the playlist. An
	 * idle manager is asked to load when the list is expandable; otherwise the list is built
	 * inline. When the manager is already busy, its broadcast will deliver the list to the
	 * receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingTrackInfo;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163039_activity_title);

		// Inflate playlist controls.
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			// The stub is swapped for the music_controls layout. NO_ID lets the inflated root keep
			// the id from its own layout, and a null result hides the stub.
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View controlParent = playerControls.inflate();
			if (controlParent == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}

		// Any control may be absent from the layout, so each one is null-checked before it gets
		// this activity as its click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView is used here and in later handlers without a null check, so the layout must
		// contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}

		if (savedInstanceState != null)
		{
			// Restores the fields that onSaveInstanceState wrote. gettingTrackInfo is true when a
			// fetch was pending or the dialog was up.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorPage = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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

			// A spin requested before the menu existed is replayed by onCreateOptionsMenu.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		else
		{
			gettingTrackInfo = false;
		}

		pendingPlaylistRefresh = false;

		// If the manager is idle, start a load or build the list here. If it is already working,
		// its broadcast will deliver the list.
		if (!Audio163039_PlaylistManager.isLoading(this))
		{
			// Playlist may not be loaded. Try to load playlist from file.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163039_track_types, R.array.Audio163039_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Playlist is expandable, so it may be persisted.
				long maxAgeMilliseconds;
				// A maximum age of 0 is sent while track info is involved.
				if (showingTrackInfo || gettingTrackInfo)
				{
					// Make sure we don't lose the track info task association.
					maxAgeMilliseconds = 0;
				}
				else
				{
					// This playlist may expire.
					maxAgeMilliseconds = PLAYLIST_EXPIRATION_MILLISECONDS;
				}

				// Load playlist in the background, which will notify us when done.
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Playlist cannot be edited, so it must be built internally.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Built synchronously from four resource arrays and shown at once; this branch
				// does not go through the manager.
				builder.id = PLAYLIST_ID_STRING;
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio163039_track_files, R.array.Audio163039_track_titles, R.array.Audio163039_track_descriptions, R.array.Audio163039_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// The playlist manager is already loading the playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio163039_track_types, R.array.Audio163039_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress keeps the spinner going until PLAYLIST_EXPANDED or ERROR
			// arrives.
			if (Audio163039_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set system volume control to media audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		// The rotation is read once here and stored in displayRotation.
		final WindowManager windowManager = (WindowManager) getSystemService(AndromoActivity.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyColorTheme to take the colours from the toolbar theme.
		// onToolbarSwatchReady may call it again with a real colour.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built once per id and reused until removeDialog. Unknown ids go to
		// the base class.
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_WAITING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the waiting dialog cancels the running fetch and removes the dialog,
				// so the next showDialog builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAITING);
						}
					}
				});

				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view. Closing it either way clears showingTrackInfo.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, including the automatic reshow after recreation, so both
		// dialogs are filled from fields rather than from arguments.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its string is non-empty. An empty title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View subHeading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					subHeading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					subHeading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					subHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					subHeading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position of the description.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the new text is laid out.
								// trackInfoScrollY is 0 for a fresh dialog and holds the saved
								// offset after recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (subHeading != null)
						{
							subHeading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_WAITING:
				// There are three paths: live streams fetch stream metadata, files read their
				// tags, and with no pending item the dialog is simply removed.
				if (pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					// For live streams, stream metadata is fetched only for a URL other than
					// lastErrorPage. For that same URL the dialog opens straight away with empty
					// metadata.
					if (item.type.isLiveStream())
					{
						boolean newErrorPage = hasNewErrorPage(item.url);
						if (newErrorPage)
						{
							pendingTrackInfoItem = item;
							MetadataFetchTask.DownloadListener observer = new MetadataFetchTask.DownloadListener()
							{
								@Override
								public void onMetadataLoaded(final TrackMetadata metadata)
								{
									showShoutcastTrackInfo(item, metadata);
								}
							};

							MetadataFetchTask shoutcastTask = new MetadataFetchTask(observer);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.url});
						}
						else
						{
							// This page was already used, so we no longer have any metadata to get.
							showShoutcastTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						// For files, the tags are read from the bundled asset or fetched from the
						// server.
						pendingTrackInfoItem = item;
						TrackInfoListener observer = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo metadata)
							{
								// For consistency, all checks done outside of handler.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// removeDialog rather than dismiss, so the waiting
											// dialog is built afresh next time. Missing tags leave
											// artist, album and year empty, and the stream status
											// is empty for files.
											removeDialog(DIALOG_WAITING);

											// The title is the track's own, as on the other paths; the tags give
											// artist, album and year.
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											if (metadata != null)
											{
												trackInfoArtist = metadata.artist;
												trackInfoAlbum = metadata.album;
												trackInfoYear = metadata.year;
											}

											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						String fileName = item.url;

						// Assets sit under playlist.folder when it is set: folder "audio" and url
						// "a.mp3" open "audio/a.mp3".
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(observer);
							trackInfoTask = assetTask;

							// Read asset file.
							AssetFileDescriptor fd;
							AssetManager am = getAssets();
							try
							{
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}

								fd = am.openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e)
							{
								// If openFd throws, the fetch is dropped and the dialog opens with
								// only the title and the description.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_WAITING);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// This is an online asset, so get it from an online server.
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(observer);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{fileName});
						}
					}
				}
				else
				{
					// With no pending item, for example after a cancel, the waiting dialog is
					// removed on the next pass of the loop so it does not keep spinning.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_WAITING);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Ends a stream metadata fetch. It may be called from the fetch callback, so the dialog work
	 * is posted to the handler, while the task fields are cleared at once.
	 */
	void showShoutcastTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAITING);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Empty metadata for a live stream records its URL, so the next info request
					// skips the fetch. The identity test is the same as in setShoutcastTrackInfo.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
					{
						lastErrorPage = item.url;
					}
				}
			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// TrackMetadata.empty() is compared by reference. Only that instance, or null, takes the
		// fallback branch.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			// With metadata, the title gets the current song after a blank line, and the status
			// text lists online or offline, listeners, peak, maximum and bitrate on separate
			// lines.
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			StringBuilder scbuilder = new StringBuilder();
			if (metadata.online != 0)
			{
				scbuilder.append(getString(R.string.metadata_status_online));
			}
			else
			{
				scbuilder.append(getString(R.string.metadata_status_offline));
			}
			scbuilder.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = scbuilder.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// The tag fields do not apply to streams and are cleared; the description comes from the
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Off the main thread, brings each playlist item's cache entry in line with the files on disk
	 * and the service's playback. It returns whether any entry changed, and onPostExecute then
	 * redraws the rows. It reads the activity's playlist and services through the activity field.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio163039 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Needs both a playlist and the cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching disabled, filePresent is false, so each cached entry's downloaded
				// flag is cleared.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean updateQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// currentTrack is the service's item only when the service plays our playlist;
					// otherwise AudioItem.empty() is compared instead.
					boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						// Checked for each item, so the cancel in onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean sameAsCurrent = item.matches(currentTrack);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								boolean flagPresent = cacheItem.downloaded;
								boolean filePresent = enabled && (activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists());

								if (flagPresent && !filePresent)
								{
									// The cached file is gone or caching is turned off.
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries of cacheable items that
								// are not live streams start their download again.
								if (updateQueued && state == CacheItem.CacheState.QUEUED)
								{
									// Restart the download of queued items.
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!sameAsService || !sameAsCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item gets STREAMING or PLAYING while playing, depending
							// on isStreaming, or PAUSED while paused. A stopped service leaves its
							// state as it is.
							if (sameAsService)
							{
								// This item may be playing or paused.
								if (sameAsCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											changed = true;
										}
										else
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								boolean flagPresent = cacheItem.downloaded;
								boolean filePresent = enabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();

								if (flagPresent && !filePresent)
								{
									// The cached file is gone or caching is turned off.
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// Boxed so that onPostExecute can cast the Object result back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Skipped after cancellation; otherwise the rows are redrawn only when some entry
			// changed.
			Boolean changed = (Boolean) result;

			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTask cacheCheckTask;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary)
	{
		// A primary colour of -1 means the swatch gave none, and the bar keeps its background. The
		// secondary colour is passed on, and -1 there means the theme colours are used.
		if (primary != -1)
		{
			// Got a valid color.
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(secondary);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * False for null and for the URL recorded as lastErrorPage.
	 */
	private boolean hasNewErrorPage(String uri)
	{
		return uri != null && !uri.equals(lastErrorPage);
	}

	private String getSoundTypeName(int type)
	{
		// Maps the three RingtoneManager types to their display names and throws for any other
		// value. The callers here pass only those three.
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Builds the long-press menu for a row. Each entry's item id is the row index, which
		// onContextItemSelected reads back.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				String name = null;
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					name = item.title;
					menu.setHeaderTitle(name);

					menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);

				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled)
				{
					// Ringtone is offered only when isPhoneCapable returns true.
					if (isPhoneCapable())
					{
						menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationMenuEnabled)
				{
					menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled)
				{
					menu.add(ALARM_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onItemClick(final int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Dispatches the long-press menu by group, with the track index taken from the item id.
		int groupId = item.getGroupId();
		final int index = item.getItemId();
		// An item id of -1 carries no track index and goes to the base class.
		if (index == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			switch (groupId)
			{
				case RINGTONE_CONTEXT_MENU_GROUP:
					if (ringtoneMenuEnabled)
					{
						// The set-sound chain runs in order: the write-settings permission, then
						// storage permission, then setAsSound. Each step keeps the sound code and
						// the index in the pending fields.
						if (canWriteSettings())
						{
							requestTrackPermission(RINGTONE_PERMISSION, index);
						}
						else
						{
							// We need to request permission to modify system settings.
							requestWriteSettingsPermission(RINGTONE_PERMISSION, index);
						}
					}
					break;
				case NOTIFICATION_CONTEXT_MENU_GROUP:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestTrackPermission(NOTIFICATION_SOUND_PERMISSION, index);
						}
						else
						{
							// We need to request permission to modify system settings.
							requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION, index);
						}
					}
					break;
				case ALARM_CONTEXT_MENU_GROUP:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestTrackPermission(ALARM_SOUND_PERMISSION, index);
						}
						else
						{
							// We need to request permission to modify system settings.
							requestWriteSettingsPermission(ALARM_SOUND_PERMISSION, index);
						}
					}
					break;

				case SHARE_CONTEXT_MENU_GROUP:
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// An empty now-playing text falls back to listening_to with the
								// theme name.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case TRACK_INFO_CONTEXT_MENU_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							// Only stores the item; the fetch starts when onPrepareDialog prepares
							// DIALOG_WAITING.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_WAITING);
						}
					}
					break;

				case ENTRY_CONTENT_MENU_GROUP:
				{
					playTrackAt(index);
					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
				break;

				case ENTRY_INFO_CONTEXT_MENU_GROUP:
				{
					playTrackAt(index);
					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
				break;

				case PAUSE_CONTEXT_MENU_GROUP:
					if (audioService != null && playlist != null)
					{
						// Only send this command if this track of the playlist is the one playing.
						boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying)
						{
							// Auto-play is switched off before the pause is sent, and startIndex
							// is reset as on every hand-over to the service.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case STOP_CONTEXT_MENU_GROUP:
					if (audioService != null && playlist != null)
					{
						// Only send this command if this track of the playlist is the one playing.
						boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case PUT_AT_BEGINNING_CONTEXT_MENU_GROUP:
					// Rewinds a track. If it is ours and current in the service, it seeks to 0 and
					// resets the saved progress. Otherwise only the saved progress is reset, and
					// with no cache service nothing changes.
					if (audioService != null && playlist != null)
					{
						boolean changed;
						boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DOWNLOAD_CONTEXT_MENU_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Only cacheable items that are not live streams are downloaded. The
							// fallback intent asks for AUTOPLAY true, while the background variant
							// below asks for false.
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, true);
								}
								else
								{
									// If we couldn't bind to the cache service, at least start the cache service.
									Intent cacheServiceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
									cacheServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
									startService(cacheServiceIntent);
								}

								String eventName = getAnalyticsEventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case DOWNLOAD_IN_BACKGROUND_CONTEXT_MENU_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, false);
								}
								else
								{
									Intent download = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
									download.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
					break;

				case DELETE_CACHED_TRACK_CONTENT_MENU_GROUP:
					// Cancels the item's download, and does nothing unless the cache service is
					// connected.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP:
					// Deletes the item from the cache, through the service when connected or by a
					// DELETE intent otherwise.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.url);
							}
							else
							{
								// If we couldn't bind to the cache service, send a delete request to the service.
								Intent cacheServiceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								startService(cacheServiceIntent);
							}
						}
					}

					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}

	private void playTrackAt(int index)
	{
		// Plays the row at index. The index is set on our playlist first; then, when a service
		// instance exists, the playlist and a play intent are handed over and the seek bar is
		// refreshed.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The item comes from the adapter, so nothing plays before refreshList has set one up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			// Without a service instance nothing is sent, and the index set above stays on the
			// playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

				// The service is started as well as bound, so playback can outlive the unbind done
				// in onStop.
				startService(intent);

				// Clearing the cached title view makes updateSeekBar refill the title from the
				// service.
				trackTitleView = null;
				// The reference can outlive the binding after onStop, so the bind is renewed with
				// the same intent.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out missing parts, for example "Title (Album,
	 * 2001)". Without a title it uses the URI, and web URLs get the URI appended. A non-empty
	 * result is wrapped in the listening_to string; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if (audioItem != null)
		{
			String trackTitle = null;
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				trackTitle = audioItem.title;
				String contributors = null;
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					contributors = trackTitle + " (";
					if (hasArtist)
					{
						contributors = contributors + trackArtist;
						if (hasAlbum)
						{
							contributors = contributors + ", " + trackAlbum;
						}
						if (hasYear)
						{
							contributors = contributors + ", " + trackYear;
						}
					}
					else if (hasAlbum)
					{
						contributors = contributors + trackAlbum;
						if (hasYear)
						{
							contributors = contributors + ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						contributors = contributors + trackYear;
					}
					contributors = contributors + ")";
				}

				if (contributors != null)
				{
					nowPlayingText = contributors;
				}
				else
				{
					nowPlayingText = trackTitle;
				}

				// For remote items the URL follows after a space, as in "Title (Artist) <url>".
				boolean isWebUrl = audioItem.isRemote();
				if (isWebUrl)
				{
					String fileName = audioItem.url;
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + fileName;
				}
			}
			else
			{
				// Without a title, the URL alone is used.
				if (audioItem.url != null && audioItem.url.length() > 0)
				{
					nowPlayingText = audioItem.url;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void updateSeekBar()
	{
		// Looks up the bar again on each call. It is enabled only while our playlist is the
		// service's; the maximum comes from the duration, and the progress timer starts while
		// playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// Without a track, the bar stays enabled at 0 and the time labels are left as they
				// were.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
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

					// Starts the once-a-second progressUpdater.
					if (audioService.isPlaying())
					{
						// Check one second from now.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. A drag by the user seeks only while our
				// playlist is the service's, but the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Seek to new position.
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// audioService is non-null here, as the enclosing check requires.
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				// Disabled when there is no service, or when another playlist is in it.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTimeText(String text)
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

	private boolean canWriteSettings()
	{
		// Below API level 23 there is nothing to check, and true is returned.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestWriteSettingsPermission(int whichPermission, int trackIndex)
	{
		// Stores the pending sound and track, then asks the user. OK opens the system
		// write-settings screen, whose result arrives in onActivityResult; cancel or dismissal
		// clears the pending pair.
		pendingPermissionRequest = whichPermission;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Navigate user to the settings panel for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package in this URI must be this app's own, so the system opens its
						// settings page.
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, MODIFY_SETTINGS_PERMISSION);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	private boolean isPhoneCapable()
	{
		// Defaults to true, including when there is no telephony manager. Only PHONE_TYPE_NONE
		// gives false; other phone types keep true.
		boolean capable = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int type = tm.getPhoneType();
			switch (type)
			{
				case TelephonyManager.PHONE_TYPE_GSM:
				case TelephonyManager.PHONE_TYPE_CDMA:
					capable = true;
					break;
				case TelephonyManager.PHONE_TYPE_NONE:
					capable = false;
					break;
			}
		}

		return capable;
	}

	private void requestTrackPermission(int whichPermission, int trackIndex)
	{
		// Example: ringtone on track 3 stores 1 and 3. If storage write is already granted,
		// setAsSound(3, TYPE_RINGTONE) runs and the pair is cleared. Otherwise the system is
		// asked, after a rationale dialog when it wants one, and onRequestPermissionsResult
		// finishes the job.
		pendingPermissionRequest = whichPermission;
		pendingTrackIndex = trackIndex;

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			// Acquire write access to external storage, explaining first why it is needed if the system asks for it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest is the request code, so the result
								// lands on the matching case.
								ActivityCompat.requestPermissions(Audio163039.this, new String[]
									{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// Without a rationale, the system request goes out directly with the sound code.
				int requestCode = whichPermission;
				ActivityCompat.requestPermissions(this, new String[]
				{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// WRITE_EXTERNAL_STORAGE is already granted.
			switch (whichPermission)
			{
				case RINGTONE_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The granted path completes at once and clears the pending pair.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setAsSound(int trackIndex, int type)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and for ringtones a phone radio. Only then does SetRingtoneService get the item, the
		// playlist folder and the type; each failed check shows a toast instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The result arrays are empty when the request was cancelled, which counts as a denial.
		// The pending pair is cleared after any result, unrelated codes included.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user has granted permission for write access.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case NOTIFICATION_SOUND_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user has granted permission for write access.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case ALARM_SOUND_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The user has granted permission for write access.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if the permission is now granted and a request is
		// pending, continue with the storage step; otherwise drop it.
		if (requestCode == MODIFY_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Proceed with setting sound.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					requestTrackPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by which. Back or an
		// outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// Show the pause button only while this playlist is the one playing.
		if (isPlaying)
		{
			// Exactly one of play and pause ends up visible when both exist.
			isPlaying = isPlaylistPlaying();
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitleText(String text)
	{
		// Recorded before the view lookup, so it survives into the saved state even without a
		// view.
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

	private void setCurrentTimeText(String text)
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

	/**
	 * If the service has a different instance that matches, the service's current track is carried
	 * over. The index is used when it points at the service's item; otherwise the item is found by
	 * identity, then by URI. A non-matching service playlist returns early; in the other cases the
	 * new list is handed to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The service may have reloaded the playlist while we were away.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// If we couldn't match the item by index, try to find it by identity.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: the service plays item X at index 4, and the reordered list
							// holds X at 7, so index 7 becomes current.
							currentIndex = newPlaylist.indexOf(currentItem);

							// If we couldn't find by identity, try to find by URI.
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// Resume from the service playlist's current track.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service holds a playlist, so the
				// list's state reflects the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylistState()
	{
		// The playlist goes into the manager's static slot before the SAVE intent is sent, with
		// the shared file name.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.SAVE", null, this, Audio163039_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio163039_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Applies the mode to the service, the playlist and the button, stores it with a
		// synchronous commit, and shows msg when it is non-empty.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Shuffles our playlist when switching to SHUFFLE. Switching to SEQUENTIAL changes only
		// the mode fields here, and no call reorders the items.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isSig = true;
				if (playlist != null)
				{
					// The service's playlist is reshuffled only when its order differs from ours,
					// so a shared playlist is not shuffled a second time.
					isSig = !servicePlaylist.hasSameOrder(playlist);
				}

				if (isSig)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void showToast(String msg)
	{
		// Null or empty messages show nothing; otherwise the one cached toast gets the text and is
		// shown.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved file if it is no older than maxAge.
		// PlaylistManagerReceiver handles PLAYLIST_LOADED and, by expanding, PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.LOAD", null, this, Audio163039_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// A list carrying only the id, the source, the stored modes and the class name goes into
		// the manager's static slot. The intent names the four track arrays and asks for a save
		// afterwards, and the spinner starts.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163039_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_ID_STRING;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio163039_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163039_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163039_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163039_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163039_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void showRefreshAction()
	{
		// When the menu item does not exist yet, only the flag is set, and onCreateOptionsMenu
		// starts the spin once the item is made.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Remember to start the progress once the menu item exists.
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds a playlist matching ours, even if it is paused or
		// stopped, so most checks here read "ours is loaded in the service".
		boolean isPlaying = false;

		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.matches(audioServicePlaylist);
		}

		return isPlaying;
	}

	private void refreshList()
	{
		// Creates the adapter once and afterwards only swaps its playlist. It then restores the
		// scroll position that savePlaybackState stored under listIndex.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163039);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null)
			{
				// Autostart, so the loaded playlist gets hooked up to the audio service.
				boolean forcePlay = false;

				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean playlistBound = playlist.matches(audioServicePlaylist);
				// Playback is forced when the service is stopped, or when it is paused on another
				// list. A service playing another list is left alone.
				if (audioService.isStopped())
				{
					forcePlay = true;
				}
				else if (audioService.isPaused())
				{
					if (!playlistBound)
					{
						// Audio service is not paused on our list. Autoplay our loaded list.
						forcePlay = true;
					}
				}

				if (forcePlay)
				{
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable and tints it iconColor; SEQUENTIAL and any other mode
		// set the shuffle drawable in accentColor.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The refresh item is kept only when needRefreshAction is set, and a spin requested
		// earlier is replayed. The share item becomes an action icon or is removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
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
			if (refreshSpinning)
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
	protected void onStart()
	{
		// Binds the playback service unless a bind is already up or requested, registers the three
		// receivers that onStop unregisters, and refreshes the seek bar.
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind intent, as with the play intent in onClick.
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Get broadcasts from Audio Service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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

		// Get broadcasts from SetRingtone Service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		// Get broadcasts from Playlist Manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163039.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys must match the ones onCreate reads back.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Remember current state.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Stores the first visible row and the playlist state in the activity's preferences.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		// On return from the background with an expandable list, the manager's status is checked.
		// EXPANDED triggers a new expansion, and SAVED reloads the file with the normal maximum
		// age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Has playlist been expanded or saved while we were in the background?
			PlaylistStatus status = Audio163039_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// check, unbinds, unregisters the receivers, drops the cached views and stops the spinner.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio163039_PlaylistManager.isSaving(this))
			{
				savePlaylistState();

			}
		}

		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind from service when leaving the activity.
		if (serviceBound || serviceBindRequested)
		{
			// Unbinding happens once a bind has been requested, connected or not. Resetting both
			// flags lets the next onStart bind again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blinking, cancels any metadata fetch and drops the service reference.
		super.onDestroy();
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Release the handle to the service.
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onClick(View view)
	{
		// Play resends our playlist starting at its current index, or 0 with no playlist. Prev and
		// next go to the service while ours is loaded there; otherwise they only move the local
		// index and redraw the rows.
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Starting playback requires specification of the player type.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					// Send intent to audio service.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					// Send intent to audio service.
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
				// preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Turn shuffle on.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn shuffle off.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						// Switch to repeat one item.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Switch to repeat all items.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Switch to repeat-off mode.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Share uses the service's now-playing text when it has a track, with the URL added for
		// remote items. Otherwise the playlist's current item is used, and the theme name is the
		// fallback.
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String shareText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							// This is a URL.
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}
							shareText = shareText + audioItem.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}

				if (shareText.length() == 0)
				{
					String defaultName = ThemeHelper.getThemeName(this, themeId);
					shareText = getString(R.string.listening_to, defaultName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
			}
			break;
			// The shuffle items leave handled false, so after the mode change the base class also
			// sees the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			// Stores the scroll position, then rebuilds the list from the resource arrays through
			// the manager.
			case R.id.refresh:
			{
				savePlaybackState();

				// Expand playlist from raster data.
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();

				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void applyColorTheme(int foregroundColor)
	{
		// A foregroundColor of -1 takes iconColor from the toolbar theme's primary colour.
		// accentColor is derived from it as the inactive shade, and the bar's buttons and labels
		// are tinted with the pair.
		if (foregroundColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			iconColor = foregroundColor;
		}

		// accentColor equals iconColor unless the theme gives an inactive colour.
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The value comes from the preferences with OFF as the default. The playlist, service and
		// OFF fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String mode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		// OFF and any unknown mode show the plain repeat icon in accentColor; ONE_TRACK shows the
		// repeat-one icon in iconColor.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Only the later setColorFilter stays on the view, so ALL_TRACKS ends up as
					// the plain icon tinted iconColor.
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default; valueOf throws for a
		// stored text that is not a ShuffleMode name.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String mode = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes before the
		// menu shows.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleOptions = shuffleItem.getSubMenu();
			if (shuffleOptions != null)
			{
				// Check correct item.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleModeId = R.id.shuffle_mode_off;
				}
				else
				{
					shuffleModeId = R.id.shuffle_mode_on;
				}
				MenuItem repeatOption = shuffleOptions.findItem(shuffleModeId);
				if (repeatOption != null)
				{
					repeatOption.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatOptions = repeatItem.getSubMenu();
			if (repeatOptions != null)
			{
				// Check correct item.
				int repeatModeId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatOption = repeatOptions.findItem(repeatModeId);
				if (repeatOption != null)
				{
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void savePlaybackState()
	{
		// Writes the first fully visible row for refreshList to restore, with 0 for an empty list,
		// plus the playlist's state name and current index when there is a playlist.
		if (layoutManager != null)
		{
			int listIndex;
			// |listIndex| will be -1 if list is empty.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Record current playlist state and track.
					if (playlist != null)
					{
						// playbackState must be non-null here, since its name is written.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
