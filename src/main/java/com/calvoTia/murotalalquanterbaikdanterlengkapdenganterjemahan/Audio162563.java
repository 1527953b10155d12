/*
 * Drives a screen that lists an audio playlist and controls playback through a bound AudioService.
 * Loading, expanding and saving the playlist go to Audio162563_PlaylistManager as intents. The
 * results come back as broadcasts that replace the shared playlist field and refresh the
 * RecyclerView adapter. Transport buttons, list taps and context-menu choices mostly become
 * intents to AudioService, and broadcasts from that service update the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes are stored in a shared preferences file
 * and copied onto both the activity's playlist and the service's playlist. Track info, setting a
 * track as a sound (with its two-step permission flow) and sharing are driven from the per-track
 * context menu.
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
import android.content.res.Resources;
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
 * Listens for clicks on the transport buttons, and for item and context-menu events from the
 * PlaylistAdapter that refreshPlaylistView creates, so all user input on this screen lands in this
 * class.
 */
public class Audio162563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * -1 marks the value as not yet set; onCreate replaces it with ThemeHelper.getThemeId. The
	 * share paths later pass it to ThemeHelper.getThemeName when they need a fallback description.
	 */
	int accentColor = -1;
	/**
	 * Holds the last text given to setTrackTitle. It is saved with the instance state, and the
	 * receiver checks it to see whether the title still shows the no_track string before blanking
	 * it.
	 */
	private String statusText;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean isFirstRun = true;
	private boolean retainingInstance;
	/**
	 * When true, the first moment both a playlist and the service are available, track 0 is played
	 * and the flag is cleared. That moment is either the service connecting or refreshPlaylistView
	 * running. onCreate always resets the flag to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist must be built by the playlist manager service rather than straight
	 * from resources. It decides whether onCreate loads the playlist, onRestart refreshes it and
	 * onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
	 * item.
	 */
	private boolean needRefresh;
	/**
	 * Set when expandRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand
	 * the refresh item later. collapseRefreshItem always clears it.
	 */
	private boolean startProgressWhenReady;
	private Playlist playlist;
	/**
	 * -1 means no sound-setting request is in flight. Otherwise it holds 1, 2 or 3 (ringtone,
	 * notification, alarm); the same value serves as context-menu group and permission request
	 * code. pendingTrackIndex names the track, and both survive in the saved state so the
	 * settings-screen round trip can resume.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending, and
	 * onStop unbinds even if the connection never completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	private CacheHandle pendingCacheInit;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;

	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog's scroll view; it is restored when the dialog is
	 * prepared and recorded on save.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3. After recreation, a non-null value also
	 * tells onCreate that dialog data is still needed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream for which showTrackInfo got no metadata; onPrepareDialog skips a
	 * new fetch for that same URL. It is declared volatile and is kept across recreation in the
	 * saved state.
	 */
	volatile String lastErrorHtml;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread, whichever
	 * thread posts them.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Copies the service position into the seek bar and the current-time label, then reposts
	 * itself 1000 ms later for as long as the service reports playing. The loop therefore ends by
	 * itself on pause or stop. A position of -1 shows 0:00, and updateSeekBar is what starts the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, giving a blinking time label.
	 * The timer is started when playback pauses. It is stopped, with the label forced visible, on
	 * Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * On connect it takes the service instance from the binder and syncs the seek bar. It resumes
	 * blinking if this playlist is paused, then reconciles playlists and refreshes the shuffle and
	 * repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service without tracks adopts this activity's playlist but is told not to
				// autoplay, so binding alone never starts sound.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds a matching playlist, the activity switches to
					// the service's own instance and points the adapter at it. Current index and
					// playback state are then shared rather than drifting apart. A service
					// playlist that does not match is left untouched.
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A play request that waited for the connection is served now, starting at the
				// first track.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			Playlist.ShuffleMode mode = getPlaylistMode();
			updateShuffleIndicator(mode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service on connect and asks it to load its saved state from the named data
	 * file. On disconnect, any pending cache init is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio162563_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheInit = null;
		}
	};

	/**
	 * Background pass that reconciles the cache service's per-URL entries with the current
	 * playlist and player state. It returns whether anything changed so onPostExecute can redraw
	 * the list. It reads the activity's fields from the background thread through the activity
	 * field. Both loops check isCancelled per item, so the cancel(true) in onStop ends the pass
	 * early.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio162563 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean somethingUpdated = false;
			
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			else
			{
				boolean autoRemoveMissingFiles = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// currentItem is AudioItem.empty() when the service plays another playlist, so
					// no playlist item matches it and no entry is marked as playing.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int playlistItemCount = activity.playlist.size();
					
					for (int playlistIndex = 0; playlistIndex < playlistItemCount && !this.isCancelled(); playlistIndex++) {
						AudioItem playlistItem = activity.playlist.getItem(playlistIndex);
						
						if (playlistItem != null) {
							String streamUrl = playlistItem.url;
							
							boolean isMatchingTrack = playlistItem.matches(currentItem);
							
							if (activity.audioCacheService.contains(streamUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
								
								// tell the service that the file is not found, if this is the case
								if (cacheItem.downloaded)
								{
									// The file is checked on disk only when caching is enabled and
									// the URL is non-empty. In every other case fileExists is
									// false and the entry's downloaded flag is cleared.
									boolean fileExists = (autoRemoveMissingFiles && activity.audioCacheService != null && streamUrl != null && streamUrl.length() > 0? new File(activity.audioCacheService.getFilePath(streamUrl)).exists() : false);
									
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(streamUrl, false);
										somethingUpdated = true;
									}
								}
								
								// queue tracks for automatic caching
								// NOTE: This is only allowed for regular tracks at present.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only QUEUED entries are handed to download, and only while
								// auto-download is on and the item is cacheable and not a live
								// stream. The two false flags are the same ones the background
								// download choice in the context menu passes.
								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable()) {
										boolean isShoutcast = playlistItem.type.isLiveStream();
										
										if (!isShoutcast) {
											activity.audioCacheService.download(playlistItem.url, false, false);
										}
									}
								}
								// ensure that only the active track appears to be playing
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on any entry other than the
									// service's current track is reset to STOPPED.
									if (!isCurrentPlaylist || !isMatchingTrack) {
										activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
										somethingUpdated = true;
									}
								}
							}

							// The current track's entry then gets STREAMING, PLAYING or PAUSED
							// from the live service state. A service that is neither playing nor
							// paused leaves the entry unchanged.
							if (isCurrentPlaylist && isMatchingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
										somethingUpdated = true;
									}
									else {
										activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
										somethingUpdated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
									somethingUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the missing-file check runs and playing states are
					// not touched.
					int playlistItemCount = activity.playlist.size();
					
					for (int playlistIndex = 0; playlistIndex < playlistItemCount && !this.isCancelled(); playlistIndex++) {
						AudioItem playlistItem = activity.playlist.getItem(playlistIndex);
						
						if (playlistItem != null) {
							String streamUrl = playlistItem.url;
							
							if (activity.audioCacheService.contains(streamUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
								
								// tell the service that the file is not found, if this is the case
								if (cacheItem.downloaded)
								{
									boolean fileExists = (autoRemoveMissingFiles && activity.audioCacheService != null && streamUrl != null && streamUrl.length() > 0 ? new File(activity.audioCacheService.getFilePath(streamUrl)).exists() : false);
									
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(streamUrl, false);
										somethingUpdated = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(somethingUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingUpdated = (Boolean)result;
			
			// The adapter is redrawn only when the pass was not cancelled and something actually
			// changed.
			if (!this.isCancelled() && somethingUpdated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
 	
	/**
	 * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
	 * is playing this activity's playlist, so events for another playlist never move this seek bar
	 * or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
				// Preparing shows the service's now-playing text and the pause button, stops the
				// blink, and zeroes the seek bar and time before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// onStop may have nulled the seek bar, so it is looked up again before being
				// reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it is null or currently shows the no_track
					// string, which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Paused keeps the current position but starts the blinking time label.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}

				// Each state change redraws the list so the row indicators follow the playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar !=  null) {
					int pos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String newText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is stopped is replaced by an empty title, unless the title already shows
				// no_track; this matches the Stopped branch above.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped){
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
				}
				
				setTrackTitle(newText);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager service. A loaded or expanded playlist replaces the
	 * activity's playlist, a missing saved playlist triggers an expansion, and an expansion error
	 * collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds one matching the old playlist, and in that case the new
				// playlist is handed to the service below.
				final boolean alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio162563_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The loaded playlist takes the modes read from preferences before the swap,
					// so a reload never resets the user's shuffle or repeat choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					restorePlaylistTrack();

					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back out; savePlaylist also makes it the
					// manager's current playlist.
					savePlaylist();
					
					if (alreadyPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// resume blinking
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio162563_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					restorePlaylistTrack();

					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (alreadyPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh progress is collapsed whether or not a playlist came back.
				collapseRefreshItem();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// The status string must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException. Only ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, statusString);

					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						collapseRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Carries the service's current track over to a newly loaded playlist so the highlighted
		 * row stays on what is playing. If the service's playlist is a different object and does
		 * not match, it returns without touching the service. Otherwise the new playlist takes the
		 * service's playback state and is handed to the service.
		 */
		private void restorePlaylistTrack() {
			if (audioService != null && playlist != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				if (playerPlaylist != null)
				{					
					// find the previously playing item
	
					if (!playerPlaylist.equals(playlist))
					{
						if (!playerPlaylist.matches(playlist))
						{
							return;
						}

						int index = playerPlaylist.getCurrentIndex();
						
						// The service's stored index is trusted only while it still points at the
						// item the service is playing. Example: the service plays an item, but
						// index 4 of its playlist now holds another one. The playing item is then
						// searched for with indexOf in the new playlist, and if that gives -1,
						// with indexOfUri on its URL.
						if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem()))
						{
							AudioItem playingItem = audioService.getCurrentItem();

							if (playingItem != null)
							{
								index = playlist.indexOf(playingItem);
								
								if (index == -1)
								{
									index = playlist.indexOfUri(playingItem.url);
								}
							}
							else
							{
								index = -1; // if previous was not found, then nothing to highlight
							}
						}
						
						// An index of -1 or out of range leaves the new playlist's current index
						// as it was.
						if (playlist.isValidIndex(index))
						{
							playlist.setCurrentIndex(index);
						}
					}

					playlist.playbackState = audioService.getPlaybackState();
				}
				
				// Also reached when the service has no playlist at all, so the loaded playlist
				// becomes the service's playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns the parent activity class names listed in the activity_000_classes array
		// resource.
		Resources res = getResources();
		String[] parentClassNamesArray = res.getStringArray(R.array.activity_000_classes);

		return parentClassNamesArray;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static ParentChecker with the "material" key.
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
	}
	
	private static String getEventName()
	{
		// Yields the string "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		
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
		return getString(R.string.Audio162563_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on return; the ad view is refreshed first. An
		// EXPANDED status from the manager triggers a new expansion. A SAVED status reloads the
		// file with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000).
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio162563_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Sets up the transport controls and the list, and restores dialog and permission state from
	 * savedInstanceState. It then builds the playlist directly from resources, or asks the manager
	 * to load an expandable one. If the manager is already busy, it waits for the manager's
	 * broadcast instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio162563_activity_title);
		
		// The controls layout is inflated into the stub at runtime. Because of
		// setInflatedId(NO_ID), the inflated root keeps the id its own layout gives it rather than
		// taking a new one, and the stub is hidden if inflation yields nothing.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so a theme id is looked up only once per instance.
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeId(this);
		}

		boolean hasData = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// hasData is true when a track-info fetch was in progress or the info dialog was
			// showing. In that case the load below asks for maximum age 0 instead of 24 hours.
			hasData = (pendingTrackItem != null ? true : showingTrackInfo);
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, for example from before a recreation, no
		// new request is sent; its broadcast will deliver the playlist.
		boolean loadPending = Audio162563_PlaylistManager.isLoadingOrExpanding(this);

		if (!loadPending )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162563_track_types, R.array.Audio162563_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// Example: a fresh start with no dialog state passes 24L × 60 × 60 × 1000 =
				// 86,400,000 ms. After a recreation with the info dialog showing, it passes 0.
				// needRefresh keeps the refresh action available for expandable playlists.
				loadPlaylist((!showingTrackInfo && !hasData? 24L * 60 * 60 * 1000 : 0));
			}
			else
			{
				// Non-expandable playlists are built synchronously from four parallel resource
				// arrays (files, titles, descriptions, types). The playlist is tagged with the
				// same fixed id that expandPlaylist uses and with the stored modes.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio162563/playlist_593566_417767_162563";
				Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio162563_track_files, R.array.Audio162563_track_titles, R.array.Audio162563_track_descriptions, R.array.Audio162563_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.className = getClass().getName();
				playlist = filledExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// After a recreation, playlistExpandable and needRefresh come from the bundle; they
			// are recomputed only on a cold start while the manager is busy. An expansion still
			// running shows the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio162563_track_types, R.array.Audio162563_track_files);
				needRefresh = playlistExpandable;
			}

			boolean expanding = Audio162563_PlaylistManager.isExpanding(this);

			if (expanding)
			{
				expandRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a real text color.
		applyThemeColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        
        // inflate menu for the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, the share item is pinned to the action bar with its own icon; otherwise it
		// is removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
		
	        if (shareMenuItem != null) {
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	        	if (shareMenuItem != null)
	        	{
	        		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and its reference is stored so
		// expandRefreshItem and collapseRefreshItem can drive it. A progress request made before
		// the menu existed is replayed here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				expandRefreshItem();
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
	 * Request codes 1, 2 and 3 are the sound types chosen in the context menu, which
	 * requestStoragePermission passes as request code. An empty result array, as for a cancelled
	 * request, grants nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every result, including codes handled by the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the system write-settings screen. If the permission is
		// now granted, the saved request moves on to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.share:
			// Share text prefers the service's current track: its now-playing text in the
			// listening_to format, plus the URL for remote items. Without a service track it falls
			// back to describeTrack on the playlist's current item.
			String describeContents = "";

			if (audioService != null && audioService.hasTrack()) {
				describeContents = audioService.getNowPlayingText();
				if (describeContents == null || describeContents.length() == 0 || describeContents.equals(getString (R.string.no_track))) {
					describeContents = "";
				} else {
					describeContents = getString(R.string.listening_to, describeContents);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {
					if (describeContents.length() > 0) {
						describeContents += " ";
					}

					describeContents += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				describeContents = describeTrack(playlist.getCurrentItem());
			}

			// If nothing was produced, the theme name for accentColor fills the listening_to
			// format, so an empty description is not sent.
			if (describeContents.length() == 0) {
				describeContents = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, describeContents);

			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) { 
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
			// playlist management
		case R.id.shuffle_mode_off:
			// Shuffle choices report unhandled, so the base class's onOptionsItemSelected also
			// receives them, unlike the repeat choices.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
			// refresh
		case R.id.refresh:
			// The scroll row and playback state are saved before re-expanding, so the rebuilt list
			// can scroll back to the same row.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Each time the menu is about to show, the submenu entry matching the stored shuffle and
	 * repeat modes is checked. An unrecognised repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// playlist management
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				int actualItem = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = subMenu.findItem(actualItem);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int actualItem;

				switch (repeatMode)
				{
				case OFF:
					actualItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					actualItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					actualItem = R.id.repeat_mode_all;
					break;
				default:
					actualItem = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = subMenu.findItem(actualItem);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	// <editor-fold defaultstate="collapsed" desc="Media Transport Functions">
	@Override
	public void onClick(View v) {
		if (v == null)
		{
			return;
		}
		
		int vId = v.getId();

		// Play hands the activity's playlist to the service and starts at the playlist's current
		// index, or 0 when there is no playlist. Player type 0 is sent, as on the other start
		// paths.
		if (vId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent startIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = (playlist != null? playlist.getCurrentIndex() : 0);
				
				startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (vId == R.id.pause) {
			if (audioService != null) { 
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (vId == R.id.stop) {
			if (audioService != null) { 
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (vId == R.id.prev) {
			// Previous and next go through the service only while it is playing this playlist.
			// Otherwise only the highlighted row moves, without starting playback, and a missing
			// playlist shows an error toast.
			if (this.isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vId == R.id.next) {
			if (this.isPlayingCurrentPlaylist()){
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (vId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and announces the
			// new state in a toast.
			Playlist.ShuffleMode onModeToUse = Playlist.ShuffleMode.SHUFFLE;
			Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
			Playlist.ShuffleMode currentMode = getPlaylistMode();

			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(onModeToUse, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(offMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (vId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap advances repeat one step, from OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF; any other value does nothing.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	// </editor-fold>

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each added item stores the track position as its item id and the action as its group id:
		// 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected
		// decodes both. Track info is offered only for a non-null item, and ringtone only on
		// devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem menuItem = playlist.getItem(position);
			
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu. An id of -1 skips the
		// group switch and goes to the base class.
		int trackIndex = item.getItemId();
		boolean handled;
		
		if (trackIndex != -1) {
			switch (item.getGroupId())
			{
				// Setting a sound needs write-settings access first and storage permission second.
				// Without write-settings access, the settings screen is requested and the flow
				// resumes in onActivityResult.
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				// Builds a plain-text share for the chosen track with describeTrack, using the
				// theme-name text when that result is empty.
				case 4: // share
					if (shareMenuEnabled)
					{
				        Intent shareIntent = null;

						if (this.playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								String describeContents = describeTrack(audioItem);

				        		if (describeContents.length() == 0) {
									describeContents = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, describeContents);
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

				        if (shareIntent != null) {
				            startActivity(shareIntent);
						}
					}
					break;
				// Remembers the track and shows progress dialog 3; preparing that dialog starts
				// the fetch.
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 differ only in the autoplay flag, true for 11 and false for 12.
				// The flag goes straight to download, or as the AUTOPLAY extra of a DOWNLOAD
				// intent when no cache service is bound. Live streams and items that are not
				// cacheable are skipped.
				case 11: // download selected track and play it
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download selected track in the background
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case 13: // remove selected track
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.url);
							}
						}
					}
					break;
				case 14: // play selected track
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // play selected track now
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause selected track
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing; any other row does nothing.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // stop selected track
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18: // rewind selected track
					// Rewinding the service's current track seeks it to 0 and resets its cached
					// progress. For any other track only the cached progress is reset, and without
					// a cache service nothing happens. The list redraws only after a change.
					if (audioService != null && playlist != null) {
						boolean updated;
						
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							updated = true;
						}
						else
						{
							updated = false;
						}

						if (updated) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cache for selected track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								this.startService(intent);
							}
						}
					}
					break;
				// Unknown groups return the base class's answer directly, skipping the handled =
				// true below.
				default:
					return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Records the text in statusText even when no title view exists yet. The view is looked up
	 * lazily because onStop and playTrack null the cached reference.
	 */
	private void setTrackTitle(String newText) {
		statusText = newText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	private void setCurrentTime(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	private void setTotalTime(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

	/**
	 * Makes index current in the playlist, then plays it through the service when the adapter has
	 * an item at that index and the service is known. With no service yet, only the selection
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent startIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
				
				startService(startIntent);
				// Dropping the cached title view makes the next updateSeekBar refresh the title
				// from the service, because that method sets the title only while this field is
				// null.
				trackTitleView = null;

				// If the connection is not live, binding with the play intent lets
				// onServiceConnected run updateSeekBar later; otherwise the seek bar is synced
				// now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(startIntent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			} 
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved playlist file, passing maxAgeMillis unchanged.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.LOAD", null, this, Audio162563_PlaylistManager.class);
		loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162563_playlist.json");
		loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
		
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.SAVE", null, this, Audio162563_PlaylistManager.class);
		saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162563_playlist.json");

		// The playlist to write reaches the manager through its static current playlist, so it is
		// set before the service is started.
		Audio162563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying the fixed id, the stored modes and this
	 * class name. It then asks the manager to fill it from the four resource arrays and save the
	 * result. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh item
	 * shows progress meanwhile.
	 */
	private void expandPlaylist() {
        Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio162563_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162563/playlist_593566_417767_162563";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        Audio162563_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162563_track_files);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162563_track_titles);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162563_track_descriptions);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162563_track_types);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162563_playlist.json");
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        expandRefreshItem();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as item and context-menu listener;
	 * later calls only swap its playlist.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			RecyclerView.Adapter adapter = playlistView.getAdapter();

			if (adapter == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162563));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
				
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls back to the first fully visible row recorded by savePlaybackState, or to
				// the top when nothing was saved.
				int first = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(first);
				}
			}

			// start playing immediately
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isCapableOfPlaying = playlist.matches(audioService.getPlaylist());

				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on a different playlist. Example: paused on this same playlist gives
				// false || (true && false) = false, so the paused track is not restarted. The flag
				// is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isCapableOfPlaying) {
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * If the menu exists, the refresh item shows its action view now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void expandRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The stored
	 * name must be a RepeatMode constant or valueOf throws. Since valueOf never returns null, the
	 * playlist and service fallbacks below are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			String shuffleString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(shuffleString);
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

	/**
	 * Same lookup as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default;
	 * setPlaylistMode writes this key.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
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
	
	/**
	 * True only when both the service and a playlist exist and the playlist matches the service's
	 * playlist. Most UI updates driven by the service check this first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean yes = false;
		
		if (audioService != null && playlist != null) {
			yes = playlist.matches(audioService.getPlaylist());
		}
		
		return yes;
	}

	/**
	 * Re-finds the seek bar on every call and enables it only while the service is playing this
	 * playlist; otherwise the bar is disabled and left at its current value.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The duration becomes the bar's maximum, so progress values and seekTo use
					// the same units that getPosition returns.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total. If the service is playing, the
					// progress loop starts after one second.
					final int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
			  		  // Only user drags seek, and only while this playlist is still the service's,
			  		  // since that can change after the listener is installed. The time label
			  		  // follows the thumb either way.
			  		  if (fromUser && audioService != null) {
			  			if (isPlayingCurrentPlaylist())
			  			{
			  				audioService.seekTo(progress);
			  			}
		
				  		  setCurrentTime(TimeFormatter.format(progress));
			  		  }
				    }
		
				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {
				    }
		
				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				    }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void collapseRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Dialog 2 shows the track info layout, and closing it with OK or cancel clears
	 * showingTrackInfo so it is no longer saved as showing. Dialog 3 is an indeterminate progress
	 * dialog. Cancelling it stops any running fetch, forgets the pending item and removes the
	 * dialog, so the next show builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			
			break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
		}
		
		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it copies the stored track info strings into the view;
	 * for id 3 it starts the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {		// track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each optional field has a heading, a divider line and a text view. All three are
				// hidden together when the value is null or empty and shown otherwise; album,
				// year, stream stats and description repeat this pattern.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out,
							// restoring trackInfoScrollY. showTrackInfo resets that value to 0 for
							// new info, and onSaveInstanceState records it.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
				            });
						}
					}
				}
			}
		} else if (id == 3) {	// progress
			final AudioItem audioItem = pendingTrackItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream gets a metadata fetch unless its URL is the one that last
					// produced no metadata. In that case the info is shown at once, without stream
					// stats.
					if (isNewErrorHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata trackMetadata) {
								showTrackInfo(audioItem, trackMetadata);
							}
						};
						
						MetadataFetchTask trackInfoTask = new MetadataFetchTask(listener);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					};
					
					// Non-live tracks run an asset or a remote metadata task. Whatever the task
					// finds, the listener shows only the playlist item's title and description.
					if (audioItem.isAsset()) {
						AssetMetadataTask trackInfoTask = new AssetMetadataTask(listener);
						this.trackInfoTask = trackInfoTask;

						try {
							String assetFilePath = audioItem.url;
							String assetFolder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are resolved under the playlist folder when one is set.
							// Example: folder "audio" and url "a.mp3" open "audio/a.mp3", while a
							// null or empty folder opens "a.mp3".
							String fullPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilePath : assetFilePath;
							
							trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// info is shown from the item alone. That call is posted so it runs
							// after this prepare call returns.
							e.printStackTrace();
							
							this.trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask trackInfoTask = new RemoteMetadataTask(listener);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[]{audioItem.url});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * May be called from a metadata task callback, so it clears the fetch state at once but does
	 * all UI work in a runnable posted to the handler. That runnable removes the progress dialog,
	 * fills the trackInfo fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String trackName, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
					
					// Compared with ==, so only null or the exact object returned by empty()
					// counts as no metadata.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackName = audioItem.title;
						trackShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0)
						{
							// Example: item title "Station" and song title "Song" give "Station",
							// two line breaks, then "Song".
							trackName = audioItem.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackName = audioItem.title;
						}
						
						// The stream stats text has five lines: online or offline status, current
						// and unique listeners, peak listeners, maximum listeners, and bitrate,
						// each formatted from its string resource.
						trackShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					// Artist, album and year are always empty here, so their rows stay hidden in
					// dialog 2.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					trackInfoTitle = trackName;
					trackInfoArtist = trackArtist;
					trackInfoAlbum = trackAlbum;
					trackInfoYear = trackYear;
					trackInfoShoutcast = trackShoutcast;
					trackInfoDescription = trackDescription;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					Audio162563.this.showDialog(2);
					
					// A live stream that yielded no metadata records its URL, so the next info
					// request for it skips the network fetch.
					if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastErrorHtml = audioItem.url;
					}
				}
			});
		}
	}

	/**
	 * True for any non-null URL other than the last one recorded; a null URL never triggers a
	 * fetch.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastErrorHtml);
	}

	/**
	 * Saves the keys that onCreate reads back. The info dialog's scroll offset is written only
	 * while the dialog is showing and its scroll view exists; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					
					trackInfoScrollY = scrollY;
					savedInstanceState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to AudioService once per start, with the START intent also carrying player type 0. It
	 * registers the three receivers, each only if not already registered. onStop undoes all of
	 * these, so the two methods must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
					null, this, AudioService.class);

			startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
	
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162563.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
	
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Syncs the seek bar with whatever service state is already known. On a first start
		// audioService is still null, so the bar is disabled until the connection completes.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll row and playback state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; it is stored as 0 so refreshPlaylistView scrolls
			// to the top.
			if (first==-1) first = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
			
					// The state name and current track are written only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarThemeMainColor, int toolbarTextColor)
	{
		// -1 means the swatch gave no main color, so the controls' background is left as it is;
		// the tints are still recomputed from the text color.
		if (toolbarThemeMainColor != -1)
		{
			toolbarColor = toolbarThemeMainColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio162563_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never completed, matching
		// the bindService call in onStart or playTrack.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		collapseRefreshItem();
	}
	
	/**
	 * Stops the blinking label, cancels any running metadata fetch and releases the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;

		audioService = null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Write-settings access is a runtime grant only from API 23 (M); earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package under
	 * request code 50. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == DialogInterface.BUTTON_POSITIVE) {

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));

							startActivityForResult(intent, 50);
						} else {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step of setting a sound. The type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. When the permission is already
	 * granted, the sound is set at once.
	 */
	private void requestStoragePermission(int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		final int requestCodeToUse = type;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Reads pendingPermissionType at click time, which still
									// equals type unless another request has replaced it.
									ActivityCompat.requestPermissions(Audio162563.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								} else {
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeToUse);
			}
		}
		else {
			// The type picks the RingtoneManager constant, and the pending request is cleared
			// right after.
			if (requestCodeToUse == 1) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			else if (requestCodeToUse == 2) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			else if (requestCodeToUse == 3) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * Playing is forced to false when the service is busy with another playlist, so this screen
	 * then shows play. When both buttons exist, exactly one of them is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && this.isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable the button has. SEQUENTIAL and any
	 * other mode restore the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			switch (mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
	 * and differ only by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist, reshuffling it when switching to SHUFFLE, and
	 * then to the service's playlist. It persists the mode under PLAYLIST_MODE and shows the toast
	 * when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist playerPlaylist = null;
		if (audioService != null)
		{
			playerPlaylist = audioService.getPlaylist();
		}
		
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled on its own only when this activity has no
				// playlist, or hasSameOrder reports that its order differs from the activity's
				// playlist.
				if (playlist == null || !playerPlaylist.hasSameOrder(playlist))
				{
					playerPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Sets the service first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means the active color is derived from the primary color of the toolbar_theme attribute.
	 * A style id of 0 means that attribute is absent, and the current activeColor is kept.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1) {
			int toolbarTextColorStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTextColorStyleId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTextColorStyleId));
			}
		} else {
			activeColor = toolbarTextColor;
		}
		
		// The inactive color starts equal to the active one and is derived from it through
		// ThemeUtils only when the toolbar theme exists. Transport buttons and time labels get the
		// active color. The shuffle and repeat indicators get the inactive color until their
		// update methods retint them.
		inactiveColor = activeColor;

		int toolbarTextColorStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextColorStyleId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTextColorStyleId), activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks several conditions before starting SetRingtoneService: external storage must be
	 * mounted, the index must be valid, the track must not be a live stream, and a ringtone needs
	 * telephony. Each failure shows a toast, several of them naming the sound type.
	 */
	private void setAsRingtone(int id, int type)
	{
		final String storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
		
			Playlist contentPlaylist = this.playlist;
			
			if (contentPlaylist != null) {
				AudioItem contentItem;
				
				if (contentPlaylist.isValidIndex(id))
				{
					contentItem = contentPlaylist.getItem(id);
				}
				else
				{
					contentItem = null;
				}
				
				if (contentItem != null) {
					if (contentItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", contentItem);
							ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", contentPlaylist.folder);
							ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
		
							startService(ringtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" from only the non-empty parts, appends the URL for
	 * remote items, and wraps the result in the listening_to format. Example: title "T" with album
	 * "B" and no artist or year gives "T (B)". An item without a title is described by its URL
	 * alone. With neither title nor URL the result is an empty string, returned unwrapped.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String describeContents = "";

		if (audioItem != null) {
			describeContents = audioItem.title;
			
			if (describeContents == null || describeContents.length() <= 0) {
				describeContents = audioItem.url;
				
				if (describeContents == null || describeContents.length() <= 0) {
					describeContents = "";
				}
				else {
					describeContents = audioItem.url;
				}
			} else {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear){
					describeContents += " (";
					
					if (hasArtist) {
						describeContents += trackArtist;
						
						if (hasAlbum) {
							describeContents += ", " + trackAlbum;
						}

						if (hasYear) {
							describeContents += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						describeContents += trackAlbum;
						
						if (hasYear) {
							describeContents += ", " + trackYear;
						}
					}
					else if (hasYear) {
						describeContents += trackYear;
					}
					
					describeContents += ")";
				}

				if (audioItem.isRemote()) {
					if (describeContents.length() > 0) {
						describeContents += " ";
					}
					
					describeContents += audioItem.url;
				}
			}
		}

		describeContents = describeContents.length() > 0 ? getString(R.string.listening_to, describeContents) : "";
		
		return describeContents;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String text;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			text = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			text = this.getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return text;
	}
}
