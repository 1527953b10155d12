/*
 * Shows a fixed audio playlist in a list with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a long-press menu for each track. Playback runs in AudioService, which
 * this activity binds in onStart and unbinds in onStop, registering its broadcast receivers over
 * the same span. Depending on the track resources, the playlist is either built straight from
 * string-array resources or loaded and expanded by Audio163075_PlaylistManager, whose broadcasts
 * replace the activity's playlist and hand it to the service when the service holds none or a
 * matching one. Shuffle and repeat modes are stored in a named preferences file and read back
 * whenever the indicators, menus or a new playlist need them. Setting a track as ringtone,
 * notification or alarm sound passes through write-settings and storage permission steps, with the
 * request code and track index kept pending between the asynchronous answers.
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioService.PlaybackState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistSource;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so row taps, long-press menus and the controls all arrive in methods of
 * this class.
 */
public class Audio163075 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background scan that reconciles the cache service's record of each playlist track with the
	 * files on disk and with the player's state. It reaches the playlist, cacheService,
	 * audioService and cachedFileExists through the activity field, which has to be assigned
	 * before execute. The Boolean result says whether any entry was rewritten, and onPostExecute
	 * uses it to decide whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio163075 activity;

		/**
		 * With no playlist or no cache service it returns false at once. With a bound player it
		 * also corrects PLAYING, STREAMING and PAUSED statuses; without one it only clears stale
		 * downloaded flags.
		 */
		public final Object doInBackground(Object params[]) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Player-state changes apply only to the playlist the service holds. For any
					// other playlist currentItem becomes AudioItem.empty(), and isCurrentItem is
					// only used below together with isCurrentPlaylist.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					// The size is read once, so the loop bound stays fixed even if the playlist
					// changes while the scan runs.
					int count = activity.playlist.size();
					changed = false;
					// Stops early on cancel. The result then reports only the changes made so far.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						// A null slot is skipped rather than ending the scan.
						if (item == null)
							continue;
						String url = item.url;
						boolean isCurrentItem = item.matches(currentItem);
						// Only urls the cache service already knows get their downloaded flag and
						// status checked here; the current-track block further down runs for any
						// url.
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// a downloaded entry whose file can no longer be found is marked as not downloaded
							if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
							// A QUEUED entry starts downloading when auto-download is on and the
							// item is cacheable and not a live stream, and that start does not
							// count as a change. Otherwise an entry still marked PLAYING or
							// STREAMING is reset to STOPPED when it is not the service's current
							// item or belongs to a playlist the service is not holding.
							CacheState cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.cacheService.download(item.url, false, false);
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
						// The track the service is on takes its status from the player: playing
						// from a stream gives STREAMING, playing otherwise gives PLAYING, paused
						// gives PAUSED. A stopped player leaves the status as it was.
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(url, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player there is no current track, so statuses are left alone and
					// only downloaded entries are cleared whose file is gone or whose caching is
					// disabled.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// Boxed because the raw AsyncTask types the result as Object; onPostExecute casts it
			// back.
			return new Boolean(changed);
		}

		protected final void onCancelled() {
		}

		/**
		 * Redraws the whole list once, and only when the scan changed something, was not cancelled
		 * and the list view exists.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
	 * current playlist with the stored shuffle and repeat modes; NOT_LOADED starts an expansion,
	 * whose answer comes back here as EXPANDED or ERROR.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean syncPlayer;
				RepeatMode repeatmode;
				ShuffleMode shufflemode;
				Playlist loadedPlaylist;

				// Decided before the field playlist is replaced, so it compares the service's
				// playlist with the old one. The new playlist is handed over here only when the
				// service holds none or the same one; for example, while the service plays a
				// playlist that does not match, the result is false and this branch leaves it
				// alone.
				if (audioService == null) {
					syncPlayer = false;
				} else if (audioService.getPlaylist() == null) {
					syncPlayer = true;
				} else if (audioService.getPlaylist().matches(playlist)) {
					syncPlayer = true;
				} else {
					syncPlayer = false;
				}

				// Modes come from preferences rather than from the loaded file, so a reload keeps
				// the user's last shuffle and repeat choice.
				repeatmode = loadRepeatMode();
				shufflemode = loadShuffleMode();
				loadedPlaylist = Audio163075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// syncPlayer may carry the service's current track index into the new playlist
					// before the list and indicators are redrawn from it.
					syncPlayer(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The EXPANDED path below skips this save, since expandPlaylist already passes
					// SAVE_AFTER_EXPANDING to the manager.
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						// startIndex goes back to 0 wherever this class hands a playlist to the
						// service.
						audioService.startIndex = 0;
					}
					bindSeekBar();
					// Re-arms the blinking elapsed time when the player is paused on this
					// playlist, because rebinding the seek bar does not start it.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
							PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist it is rebuilt from the resource arrays, and
				// expandPlaylist also shows the refresh progress action.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean syncPlayer;
				RepeatMode repeatmode;
				ShuffleMode shufflemode;
				Playlist loadedPlaylist;

				if (audioService == null) {
					syncPlayer = false;
				} else if (audioService.getPlaylist() == null) {
					syncPlayer = true;
				} else if (audioService.getPlaylist().matches(playlist)) {
					syncPlayer = true;
				} else {
					syncPlayer = false;
				}

				repeatmode = loadRepeatMode();
				shufflemode = loadShuffleMode();
				loadedPlaylist = Audio163075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncPlayer(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress action is collapsed whether or not a playlist came back, so
				// an expansion that yields nothing does not leave it spinning.
				hideRefreshAction();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra carries a PlaylistStatus constant name, and Enum.valueOf throws
				// on a name that is not a constant. Only ERROR_EXPANDING is acted on, by
				// collapsing the refresh action that expandPlaylist opened.
				String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusName != null)
					status = PlaylistStatus.valueOf(statusName);
				if (status != null) {
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshAction();
					}
				}
			}
		}

		public PlaylistManagerReceiver() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Receives player broadcasts and mirrors them in the controls. Every broadcast is dropped
	 * while the service is not holding this activity's playlist, so another playlist's progress
	 * does not move this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on a missing
				// or unknown name.
				switch (PlaybackState.valueOf(state)) {
					// Playing rebinds the seek bar so its maximum and progress loop match the new
					// track, then ends any blink with the time left visible.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused keeps the elapsed time on screen but blinking, through blinkTimer
					// toggling timeVisible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped rewinds the bar and the time to zero. The title is cleared unless it
					// already shows the no_track text, which is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, and resets the position for the incoming track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				// Every state change redraws the rows so their playing and paused markers follow
				// the player; recyclerView is set in onCreate and is used here without a check.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which bindSeekBar
					// takes from getDuration.
					int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// Non-empty text is shown as sent, except that a stopped player with a title other
				// than no_track clears it to "". Null or empty text shows no_track. For example,
				// text "A" while stopped and titled "B" leaves the title empty.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one leaves the title as
				// it was.
				String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}


	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Static, so shared by all instances of the activity, and checked before each pair of
	 * getAnalyticsEvent and getActivityTitleForAnalytics calls.
	 */
	private static boolean sAllowBlink = true;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Created along with the activity; showTrackInfo and onPrepareDialog post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the theme id; the fallback share text names the theme from this
	 * index.
	 */
	int themeIndex;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored across recreation and compared with no_track to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request (codes 1 to
	 * 3) and its track while a permission dialog or the settings screen is open; -1 in both means
	 * none. Both are written to the saved instance state.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private boolean pendingRefresh;
	/**
	 * Rotation read from the default display in onCreate; -1 before that.
	 */
	private int displayRotation;
	private PlayerType playerType;
	private Toast toast;
	private int iconColor;
	private int textColor;
	/**
	 * Blink phase: the next tick shows the time when true and hides it when false.
	 */
	private boolean timeVisible;
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindingRequested is set as soon as
	 * bindService is called, so onStart and playTrackAt do not bind a second time while a
	 * connection is pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindingRequested;
	/**
	 * Set when the cache connection delivers its binder. CacheSyncTask and the long-press
	 * download, cancel, restart and delete actions use it directly and fall back to intents or
	 * skip the action when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareOnMenu;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
	 * a request to show refresh progress made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Track info dialog state. showingTrackInfo and the trackInfo strings go into the saved
	 * instance state so dialog 2 can be rebuilt with the same text and scroll position after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track resources go through the playlist manager; set in onCreate and restored
	 * from saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Item whose info dialog 3 is fetching; saved as GettingTrackInfo so a recreated activity
	 * starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Url of the last live stream shown without metadata; isNewHtml compares against it so a
	 * repeated request for that stream skips the fetch.
	 */
	volatile String lastHtml;
	/**
	 * Options-menu refresh item, null before the menu is built or when the playlist is not
	 * expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The activity's own playlist. It can be replaced by the service's instance when the two
	 * match, or by the manager's playlist after loading or expanding.
	 */
	private Playlist playlist;
	private CacheHandle cacheListener;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Control views are found lazily and cached; onStop clears trackTitleView and seekBar so the
	 * next start looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	/**
	 * Blinks the elapsed time while paused; started and stopped by the state broadcasts and the
	 * service connection.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Posted on the seek bar at 1000 ms intervals while the service is playing.
	 */
	private Runnable progressUpdater;
	private static AndromoActivity.ParentChecker navigationHelper;
	{
		// -1 marks no theme read yet, no pending permission request and no rotation known. The
		// colors start at a fixed default until applyThemeColors derives them from the toolbar
		// theme.
		themeIndex = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		iconColor = 0xdfffffff;
		textColor = 0xdfffffff;
		serviceBound = false;
		bindingRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareOnMenu = true;
		timeVisible = false;
		displayRotation = -1;
		// On connect it stores the service, refreshes the seek bar, restarts the blink if paused
		// on this playlist, and reconciles playlists so the player and the list share one instance
		// where they match.
		playbackConnection = new ServiceConnection() {

			public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				Playlist servicePlaylist;
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
				serviceBound = true;
				bindSeekBar();
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				if (playlist != null && audioService != null) {
					servicePlaylist = audioService.getPlaylist();
					// A missing or empty service playlist receives ours with autoplay off, so
					// connecting does not start playback by itself.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(servicePlaylist)) {
						// A matching service playlist replaces ours and is pushed into the
						// adapter, so the list shows the track and state the player already has. A
						// service playlist that does not match is left as it is.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistadapter != null) {
							playlistadapter.setPlaylist(servicePlaylist);
						}
					}
					// A refresh that was waiting for the service plays the first track now and is
					// then cleared.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			public final void onServiceDisconnected(ComponentName componentname) {
				serviceBound = false;
			}

		};
		// On connect the cache service loads its saved records from the named file; on disconnect
		// cacheListener is dropped together with the bound flag.
		cacheConnection = new ServiceConnection() {

			public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
				cacheServiceBound = true;
				cacheService.loadCache("Audio163075_cache.dat");
			}

			public final void onServiceDisconnected(ComponentName componentname) {
				cacheServiceBound = false;
				cacheListener = null;
			}

		};
		// Each tick flips the elapsed time between visible and invisible. Callers that stop the
		// timer set the view visible afterwards, because it may stop in the hidden phase.
		blinkTimer = new BlinkTimer(new Runnable() {

			public final void run() {
				if (currentTimeView != null) {
					if (timeVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					timeVisible = !timeVisible;
				}
			}

		});

		// Polls the service position once a second and reschedules itself only while the service
		// reports playing, so pausing or stopping ends the loop after one more tick.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means the player has none, so the label shows 0:00
						// instead of a formatted value.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}

			}
		};
	}

	static {
		// One helper for all instances, consulted by isParentReachable.
		navigationHelper = new AndromoActivity.ParentChecker();
	}

	public Audio163075() {
	}

	/**
	 * Builds the share text for a track. Title "T" with artist "A" and album "B" gives "T (A, B)".
	 * A remote item also gets " " plus its uri. With no title the uri alone is used. With no item
	 * an empty string is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildTitle(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			// Without a title the url is used as it is, and the artist, album and remote-url steps
			// are skipped, so the url is not added twice.
			if (title == null || title.length() <= 0) {
				String url = item.url;
				if (url != null && url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				// Details go in one pair of parentheses, comma separated in artist, album, year
				// order with absent parts dropped. For example, with no artist and album "B" the
				// result is "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}
			}
		} else {
			title = "";
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * requestCode is 1 ringtone, 2 notification or 3 alarm, and trackIndex is the track index. Both
	 * stay pending until the permission answer comes back.
	 */
	private void requestWriteAndSet(int requestCode, int trackIndex) {
		// Stored first so the dialog buttons, the permission callback and a recreated activity all
		// see the same request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission, an explanation dialog comes first when the system suggests
		// one; otherwise the request goes out directly with requestCode so
		// onRequestPermissionsResult can map it back to a sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// Any button other than positive or negative drops the pending
							// request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							// The pending code is reused so onRequestPermissionsResult
							// knows which sound to set.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio163075.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
			switch (requestCode) {
				case 1:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With the permission already held the request is finished, so the pending pair is
			// cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAge is the maximum age in milliseconds passed to the playlist manager. 86400000 is 24 × 60 ×
	 * 60 × 1000, one day.
	 */
	private void startPlaylistLoad(long maxAge) {
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
		// PlaylistManagerReceiver; the filename is the same one savePlaylist and expandPlaylist
		// use.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.LOAD", null, this, Audio163075_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163075_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing infoTask and pendingItem first ends the fetch cycle, so a later save stores no
		// GettingTrackInfo and a recreated activity does not fetch again.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted through the handler created with the activity, so it runs
			// on that looper rather than on the caller's thread.
			handler.post(new Runnable() {

				public final void run() {
					// Closes the progress dialog 3 before dialog 2 is shown.
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// Compared by reference, so only null or the object empty() returns counts as
					// no metadata.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title the dialog title reads the item title, a blank line,
						// then the song; for example "Radio", an empty line, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status text lists online or offline, chosen by online != 0, then
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, one per line.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners
						) + lineSeparator + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners
						) + lineSeparator + getString(R.string.metadata_max_listeners,
								metadata.maxListeners
						) + lineSeparator + getString(R.string.metadata_bitrate,
								metadata.bitrate
						);
					}

					// Artist, album and year are cleared, so onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream shown without metadata is remembered, so the next info request
					// for the same url shows the dialog at once instead of fetching.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastHtml = item.url;
					}
				}

			});
		}
	}

	/**
	 * SHUFFLE tints the current drawable with iconColor; SEQUENTIAL and any other mode reset the
	 * shuffle icon and tint it with the dimmer textColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			switch (shufflemode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, updates the button,
	 * stores the mode and shows toastText when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String toastText) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			// Choosing SHUFFLE reorders the playlist on each call; SEQUENTIAL only sets the mode
			// field.
			if (shufflemode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shufflemode;
			// The service playlist is reshuffled only when its order differs from ours or we have
			// none, so a service playlist already in our order keeps it instead of getting a
			// second shuffle.
			if (shufflemode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shufflemode);
		// Written under PLAYLIST_MODE to the named file that loadShuffleMode reads, with commit so
		// the value is stored before the method returns.
		SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * OFF tints the repeat icon with textColor; ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the repeat icon, both tinted with iconColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			switch (repeatmode) {
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the indicator and
	 * stores the name under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatmode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIndicator(repeatmode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * One listener serves both buttons; callers tell them apart by the button argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		// The pause button shows only when playing is true and the service holds this playlist;
		// otherwise the play button shows. Exactly one of the two is visible once both views are
		// found.
		if (playing && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or a null or empty url; otherwise checks for a file at the path
	 * the cache service gives for that url.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * True for a non-null url that differs from lastHtml. For example, with lastHtml null any url
	 * gives true, while the url showTrackInfo stored gives false.
	 */
	private boolean isNewHtml(String url) {
		if (url != null && !url.equals(lastHtml))
			return true;
		else
			return false;
	}

	/**
	 * Asks the user first, then opens the system write-settings screen for this package with
	 * request code 50; onActivityResult resumes the pending request from there, and cancel or
	 * negative clears it.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping the player on its track. If the service holds
	 * a different playlist that does not match, nothing changes; with no service playlist the new
	 * one is set directly.
	 */
	private void syncPlayer(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// When the service playlist is not equal to the field playlist, its current track
				// is located in newPlaylist.
				if (!current.equals(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					// carry the currently playing track over to the new playlist
					int index = current.getCurrentIndex();
					// The service playlist's index is kept if it points at the item the player
					// has; otherwise newPlaylist is searched by item, then by url. An index of -1
					// or out of range leaves newPlaylist's index unchanged.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player's playback state onto the new playlist before it replaces the
				// service's.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queueing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 derives iconColor from the toolbar theme's primary color, keeping the previous value when
	 * the theme attribute is missing; any other value is used as is. textColor becomes the theme's
	 * inactive variant of iconColor, or iconColor itself without a theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			iconColor = color;
		}
		textColor = iconColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			textColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}
		// Play, pause, prev, next, the title and both times use iconColor; the shuffle and repeat
		// indicators use textColor until their update methods tint them again.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(iconColor);
		}
		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(iconColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null)
			totalTimeLabel.setTextColor(iconColor);
	}

	/**
	 * soundType must be a RingtoneManager type because getSoundTypeName
	 * throws otherwise. Live streams are refused. A ringtone needs telephony.
	 */
	private void setAudioAsSound(int trackIndex, int soundType) {
		String state;
		state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is attempted beyond the toast.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem item;
			if (playlist != null) {
				// An out-of-range index gives a null item and the generic selection error.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type, and its outcome arrives as a RINGTONE_SET or ERROR
					// broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Like the other text setters, finds the view once, caches it, and does nothing when the
	 * layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated before the view check, so saved state and the no_track comparisons
		// follow the latest text even without a title view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);


		}

		return name;

	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The playlist's current index moves first, even when nothing can be played yet.
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;

		// The item comes from the adapter, so recyclerView must already exist; without an item or
		// a bound service nothing starts.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The service gets our playlist with autoplay off, then the play action as a start
			// command carrying TRACK_INDEX.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes bindSeekBar set the title from the service's
			// now-playing text.
			trackTitleView = null;
			// When unbound, it binds with the same intent and onServiceConnected binds the seek
			// bar; when bound, the seek bar is bound now.
			if (!serviceBound) {
				bindingRequested = true;
				// bindingRequested stops onStart from binding a second
				// time.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
	}

	/**
	 * Asks the manager to expand the playlist from the four track resource arrays and save it
	 * under the shared filename afterwards. The manager's current playlist is first set from an
	 * expander carrying the id, the stored modes and this class name. The answer is a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163075_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.id = "Audio163075/playlist_593566_417767_163075";
		playlistexpander.source = PlaylistSource.AUTOMATIC;
		playlistexpander.shuffleMode = loadShuffleMode();
		playlistexpander.repeatMode = loadRepeatMode();
		playlistexpander.className = (getClass().getName());


		Audio163075_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163075_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163075_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163075_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163075_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163075_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh action shows progress until the receiver hides it.
		startService(intent);
		showRefreshAction();
	}

	private void refreshList() {
		int listIndex;
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as context, row listener and
			// context-menu listener; later calls only swap the playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163075));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saveListState stored, or to row 0 when none was saved.
			android.content.SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				listIndex = sharedpreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh plays track 0 when the player is stopped, or paused on another
			// playlist; a player busy on this playlist carries on. The flag is cleared in both
			// cases once the service and playlist exist.
			if (pendingRefresh && playlist != null && (audioService != null)) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}


	}

	/**
	 * Reads REPEAT_MODE from the named preferences file, OFF when absent; valueOf throws if the
	 * stored name is not a RepeatMode. The playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatmode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shufflemode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			shufflemode = ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	/**
	 * Stores the first fully visible row for refreshList, plus the playlist's playback state name
	 * and current index, in the activity's own preferences, which are separate from the mode
	 * preferences file.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible the top is stored instead.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist matches ours; the receivers and
	 * controls check this before touching player state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before Android M there is no per-app write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Hides the ringtone menu entry and refuses ringtone requests on devices reporting
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager still counts as having telephony.
		if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Expanding the refresh item's action view shows progress; before the menu exists the request
	 * waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels a request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Connects the seek bar to the service for its current track: maximum, position, both times,
	 * title and the progress loop. The bar is enabled only while the service holds this playlist,
	 * and the view is looked up on each call because onStop clears it.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				int millis;
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values and POSITION_CHANGED
					// positions share its units.
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when no title view is cached, as
					// after playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					millis = audioService.getPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					millis = audioService.getDuration();
					if (millis != -1) {
						setTotalTimeText(TimeFormatter.format(millis));
					} else {
						setTotalTimeText("0:00");
					}

					// The progress loop starts only while playing; a later Playing broadcast
					// rebinds and starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still holds this playlist; the
				// elapsed time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {


					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// With no service or another playlist playing, the bar is disabled so it cannot
				// seek.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves through the manager under the shared filename. The playlist goes through the manager's
	 * static current-playlist slot, which is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.action.SAVE", null, this, Audio163075_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163075_playlist.json");
		Audio163075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			if (sAllowBlink) {
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextmenu, int position) {
		// Group ids pick the action and item ids carry the row position, which
		// onContextItemSelected decodes; an invalid position gets no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextmenu.setHeaderTitle(item.title);
				// Track info is offered only for a real item. The sound and share entries depend
				// on their enabled flags, and the ringtone entry also needs telephony.
				contextmenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextmenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextmenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextmenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextmenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163075_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission is now held and a request is pending, requestWriteAndSet continues with the
	 * storage permission step; otherwise the pending pair is cleared.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts at the
					// playlist's current index, or 0 without a playlist. Nothing happens before
					// the service is bound.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					if (sAllowBlink) {
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}


			} else if (viewId == R.id.prev) {
				// With the service on this playlist, previous and next become player commands;
				// otherwise only the playlist's cursor moves and the rows are redrawn, without
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles against the stored mode rather than the playlist field, so it agrees
				// with the menu check marks.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (loadRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;

					default:
						break;
				}
			}


		}
	}

	public boolean onContextItemSelected(MenuItem menuitem) {
		// The item id is the row position set in onCreateContextMenu and the group id is the
		// action; -1 and unknown groups go to the superclass.
		int position = menuitem.getItemId();
		if (position != -1) {
			switch (menuitem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// On Android M and later the write-settings permission comes first; its
						// result path then asks for storage permission before the sound is set.
						if (canWriteSettings())
							requestWriteAndSet(1, position);
						else
							requestWriteSettings(1, position);
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestWriteAndSet(2, position);
						else
							requestWriteSettings(2, position);
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestWriteAndSet(3, position);
						else
							requestWriteSettings(3, position);
					}
					break;

				case 4:

					if (shareEnabled) {
						Intent intent;

						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								// Share text comes from buildTitle, with the theme-name
								// listening_to text when that is empty.
								String shareText = buildTitle(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ThemeHelper.getThemeName(this, themeIndex)
									);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							// Dialog 3 reads pendingItem in onPrepareDialog and starts the
							// metadata fetch there.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;

				// Group 11 downloads the item with autoplay, through the bound cache service or,
				// without one, by starting it with a DOWNLOAD intent. Live streams and items that
				// are not cacheable are skipped. Group 12 does the same without autoplay.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}
							if (sAllowBlink) {
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, false);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling a download needs a bound cache service; without one nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
					break;

				// Groups 14 and 15 both play the row.
				case 14:
					playTrackAt(position);
					if (sAllowBlink) {
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;

				case 15:
					playTrackAt(position);
					if (sAllowBlink) {
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;

				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack;
						// Pause applies only when the row is the current track of the playlist the
						// service holds; any other row is ignored. Stop below uses the same test.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						} else {
							isCurrentTrack = false;
						}
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;


				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						} else {
							isCurrentTrack = false;
						}
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Restart: the current track seeks to 0 and its stored progress resets; any other
				// row only has its stored progress reset, which needs the cache service. Rows are
				// redrawn when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						} else {
							isCurrentTrack = false;
						}
						boolean progressCleared = false;
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							progressCleared = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							progressCleared = true;
						}
						if (progressCleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete goes to the bound cache service or, without it, to a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuitem);
			}
			return true;
		}
		return super.onContextItemSelected(menuitem);
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio163075_activity_title);
		// The music controls come from a ViewStub; with NO_ID as the inflated id the inflated view
		// keeps the id from its own layout.
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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

		// The layout must provide the recycler, since it is used directly here, in playTrackAt and
		// in the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId(this);
		}
		boolean restoringTrackInfo = false;
		// Restores what onSaveInstanceState wrote; a pending item or an open info dialog counts as
		// restoring track info.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			} else {
				restoringTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
			pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
		}

		pendingRefresh = false;
		// When the manager is not already loading, an expandable playlist is loaded through it;
		// otherwise the playlist is built straight from the resource arrays.
		if (!Audio163075_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163075_track_types, R.array.Audio163075_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// maxAge is 0 when track info is showing or being restored, and one day otherwise.
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0L;
				else
					maxAge = 86400000L;
				startPlaylistLoad(maxAge);
			} else {
				// Uses the same playlist id as expandPlaylist.
				Playlist.PlaylistExpander playlistexpander1 = new Playlist.PlaylistExpander(this);
				playlistexpander1.id = "Audio163075/playlist_593566_417767_163075";
				Playlist.PlaylistExpander playlistexpander = playlistexpander1.fromResources(this, R.array.Audio163075_track_files, R.array.Audio163075_track_titles, R.array.Audio163075_track_descriptions, R.array.Audio163075_track_types);
				playlistexpander.source = PlaylistSource.AUTOMATIC;
				playlistexpander.shuffleMode = loadShuffleMode();
				playlistexpander.repeatMode = loadRepeatMode();
				playlistexpander.className = getClass().getName();
				playlist = playlistexpander.build();


				refreshList();

			}
		} else {
			// A load is already running: a fresh start recomputes whether refresh applies, and the
			// progress action shows if an expansion is in progress; the result arrives through the
			// receiver.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio163075_track_types, R.array.Audio163075_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio163075_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}

		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors start from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;

			// Dialog 2 shows track info in an inflated view kept in trackInfoView for
			// onPrepareDialog and for saving the scroll position; OK and cancel both clear
			// showingTrackInfo so it is not restored.
			case 2:
				LayoutInflater layoutinflater = LayoutInflater.from(this);
				trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {

						showingTrackInfo = false;

					}
				}).create();
				break;

			// Dialog 3 is the indeterminate wait while metadata loads; cancelling it cancels the
			// task and clears pendingItem.
			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressdialog;
				break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar or removed, depending on shareOnMenu.
		if (shareOnMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancels any metadata fetch and drops references; unbinding from the service is done in
		// onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
	}

	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = false;
		int itemId = menuitem.getItemId();
		switch (itemId) {
			// The shuffle items set the mode without a toast.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items need a playlist; without one the event goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String shareText = "";
				// With a track in the player, the share text uses its now-playing text unless that
				// is empty or no_track, and a remote item adds its url. For example, text "T" and
				// url "u" give listening_to("T") followed by " u". Without a track in the player,
				// the playlist's current item goes through buildTitle.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						String prefix;
						if (shareText.length() > 0) {
							prefix = shareText + " ";
						} else {
							prefix = shareText;
						}
						shareText = prefix + item.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					shareText = buildTitle(item);
				}
				// Empty share text falls back to listening_to with the theme name.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			// Refresh stores the scroll position before expanding, so refreshList can restore it
			// when the new playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				handled = true;
				if (sAllowBlink) {
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(menuitem);
	}

	protected void onPause() {
		super.onPause();
		// Saving on each pause gives refreshList a scroll position to restore; retainingInstance
		// resets for the next configuration change.
		saveListState();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled from the trackInfo fields, set by showTrackInfo or restored from
			// saved state. A missing title shows track_has_no_title; artist, album, year, stream
			// status and description each show heading, line and text only when non-empty, and
			// hide all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text is laid out, restoring
						// trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {

								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts fetching info for pendingItem, with the task chosen by the kind of
			// item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream url other than lastHtml is fetched with MetadataFetchTask; the
					// url stored in lastHtml shows the dialog at once without metadata.
					if (isNewHtml(item.url)) {
						pendingItem = item;
						Audio163075MetadataDownloadListener metadataListener = new Audio163075MetadataDownloadListener(this, item);
						MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadataListener);
						infoTask = metadatafetchtask;
						metadatafetchtask.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio163075TrackInfoListener trackInfoListener = new Audio163075TrackInfoListener(this, item);
					// Asset items are read from the app's assets through a file descriptor; other
					// items are fetched from their url with RemoteMetadataTask.
					if (item.isAsset()) {
						AssetMetadataTask assetmetadatatask = new AssetMetadataTask(trackInfoListener);
						infoTask = assetmetadatatask;
						try {
							String relativePath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the folder when one is set. Folder "a" and uri
							// "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								relativePath = folder + "/" + relativePath;
							}
							assetmetadatatask.execute(getAssets().openFd(relativePath));
						} catch (IOException ioexception) {
							// An asset that cannot be opened ends the fetch cycle, then the dialog
							// is closed and a toast names the track.
							ioexception.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {

									public final void run() {
										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_info,
												item.title
										));
									}
								});
						}
					} else {
						RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(trackInfoListener);
						infoTask = remotemetadatatask;
						remotemetadatatask.execute(item.url);
					}
				}
			} else if (handler != null)
				handler.post(new Runnable() {
					// With no pending item, dialog 3 closes and no_current_track is shown.
					public final void run() {
						removeDialog(3);
						showToast(getString(R.string.no_current_track));
					}
				});
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Check marks follow the stored modes; a repeat mode not listed checks the Off
				// entry.
				MenuItem shuffleChoice = shuffleSubMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleChoice != null)
					shuffleChoice.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatChoiceId;
				switch (loadRepeatMode()) {
					case OFF:
						repeatChoiceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatChoiceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatChoiceId = R.id.repeat_mode_all;
						break;
					default:
						repeatChoiceId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
				if (repeatChoice != null)
					repeatChoice.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones requestWriteAndSet uses for ringtone, notification and alarm; the
	 * track comes from pendingTrackIndex, which survives recreation through the saved state.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the request is interrupted. The pending request
				// is cleared in every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Coming back to a stopped activity with an expandable playlist checks the manager's
			// stored status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
			// other statuses do nothing.
			PlaylistStatus status = Audio163075_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears it.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Keys mirror the ones onCreate reads; GettingTrackInfo is stored only while a fetch is
		// pending.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the open dialog so it reopens at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
		bundle.putInt("PendingRequestCode", pendingRequestCode);
		bundle.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	protected void onStart() {
		super.onStart();
		// The play mode preference is read again on each start.
		playerType = PodcastPreferences.getPlayMode(this);
		// Binds the player once per start; bindingRequested covers the time before
		// onServiceConnected runs.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and kept in its field, so a second onStart without
		// onStop does not register it again; onStop unregisters and clears them.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163075.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, playlistFilter);
		}

		// Refreshes the seek bar in case the service is already bound.
		bindSeekBar();
	}

	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio163075_PlaylistManager.isSaving(this))
			savePlaylist();
		// A running cache scan is cancelled; its onPostExecute checks isCancelled before
		// redrawing.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when bound or when binding is still pending, so a connection that has not
		// arrived yet is released too.
		if (serviceBound || bindingRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again; the refresh progress is
		// hidden as well.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();

	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the swatch text color goes to
	 * applyThemeColors, where -1 again means derive from the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchTextColor);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout the superclass sets as content.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


}
