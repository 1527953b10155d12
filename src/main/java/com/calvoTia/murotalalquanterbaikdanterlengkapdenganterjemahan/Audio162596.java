/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with a mini
 * player bar for play/pause, previous/next, shuffle, repeat, a seek bar and elapsed/total time.
 * The playlist is built in one of two ways: straight from four string-array resources, or, when it
 * is expandable, through Audio162596_PlaylistManager, which loads, expands and saves it to a JSON
 * file and reports back by broadcast; PlaylistManagerReceiver then installs the result and hands
 * it to the service. AudioServiceReceiver updates the controls from service broadcasts, but only
 * while the shown playlist matches the service's. Row context menus start a track-info lookup
 * (progress dialog 3, then info dialog 2), tone setting behind settings and storage permission
 * checks, sharing, and cache actions. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service-driven UI state is live only between those calls.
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

public class Audio162596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean logEnabled = true;

	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Overlay colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored as "StatusText", and
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so after onStop it
	 * can still point at a service this activity no longer has bound. Almost every method checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Cache actions fall back to starting AudioCacheService
	 * with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
	 * read in onSaveInstanceState to keep the description scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description. It is reset to 0 for each new lookup and
	 * restored after recreation so the reopened dialog scrolls back to the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of dialog 2. They are written by showTrackInfo or by
	 * the TrackInfoListener in onPrepareDialog and saved in onSaveInstanceState so the dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being looked up. It is set before showDialog(3) and cleared when
	 * the lookup finishes or is cancelled; if it is non-null when state is restored, a lookup was
	 * still running.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back empty; isNewHtml compares against it to
	 * skip fetching that stream again. It is volatile because it is read and written from
	 * callbacks as well as the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources describe an expandable playlist; this selects the
	 * playlist-manager path instead of building from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point where the playlist is in place and the service is connected starts
	 * track 0 (see playerConnection and updateAdapter). Each consumer clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while refreshNeeded is true; startRefreshProgress and stopRefreshProgress expand
	 * and collapse its action view as a progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can replay it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it,
	 * and onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHandle cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through ThemeHelper; the share text falls back to the theme
	 * name.
	 */
	int themeId = -1;
	/**
	 * pendingType holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingIndex the row, both waiting on a permission answer; -1 in either means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so quick repeated toggles replace the text rather
	 * than queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB tints for the control icons. applyToolbarTheme recomputes them, and the shuffle and
	 * repeat indicators switch between them to show on or off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
	 * is called, so a second onStart or playTrack before the connection arrives does not bind
	 * twice. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the next blink tick applies: true shows the time, false hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread; task callbacks post UI work through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceReference. Binding is marked
			// complete before any UI refresh that depends on it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused track of this playlist restarts the blinking elapsed-time display after
			// reconnecting.
			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already plays a matching playlist, this activity adopts the
					// service's instance so the index and state shown are the ones the service
					// uses. If the service has none or an empty one, it is given ours. startIndex
					// 0 and autoplay off mean handing it over does not start playback.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the service was available starts the first track now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once the cache service is available it is asked to load this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio162596_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any cache handle held is dropped together with the connection.
			cacheHandle = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies the current blinkOn state and then flips it, so successive
				// ticks alternate between visible and invisible. For example, with blinkOn false
				// the first tick hides the time and the second shows it again.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the UI thread because it is posted on the seek bar. A position of -1 means
			// the service has none, so the label shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					// It reschedules itself one second later only while playing, so pausing or
					// stopping ends the loop without explicit removal; updateSeekBar posts the
					// first run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio162596_activity_title);

		// The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
		// from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View content = stub.inflate();
			if (content == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached here; updatePlayPauseButtons only looks them up
		// again if they are still null.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null) control.setOnClickListener(this);

		control = (ImageButton) findViewById(R.id.next);
		if (control != null) control.setOnClickListener(this);

		control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null) control.setOnClickListener(this);

		control = (ImageButton) findViewById(R.id.indicator_repeat);
		if (control != null) control.setOnClickListener(this);

		// The layout must contain the recycler; it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);

		boolean restoringTrackInfo;
		// These keys mirror onSaveInstanceState one for one; the defaults of -1 keep "nothing
		// pending" when a key is absent.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress, or an open info dialog, counts as restoring track info; this
			// disables the cached-playlist age limit below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is put back before the service reconnects, so the bar does not flash
			// empty.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingType", -1);
			pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
		} else {
			restoringTrackInfo = false;
		}

		pendingRefresh = false;
		// The manager's state decides the path: when it is idle this activity starts the work
		// itself; when it is busy it waits for that work's broadcast.
		if (!Audio162596_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162596_track_types, R.array.Audio162596_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a saved playlist up to one day old is used unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable path: the playlist is built synchronously from the files, titles,
				// descriptions and types arrays with the stored shuffle and repeat modes, and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162596/playlist_593566_417767_162596";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio162596_track_files, R.array.Audio162596_track_titles, R.array.Audio162596_track_descriptions, R.array.Audio162596_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability here; a recreated activity keeps the
			// values it saved. While the manager is expanding, the spinner is requested (and
			// deferred until the menu exists).
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio162596_track_types, R.array.Audio162596_track_files);
			}
			if (Audio162596_PlaylistManager.isExpanding(this)) startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The initial display rotation is recorded for later comparison.
		if (d != null) lastRotation = d.getRotation();

		// -1 tells applyToolbarTheme to take the colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resync on return. A manager that finished expanding triggers a
		// fresh expansion; a saved playlist is reloaded if it is at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus stat = Audio162596_PlaylistManager.readStatus(this);
			if (stat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (stat == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is re-read on each start, so a change made elsewhere applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds with the START action and player type 0. The flag is set before the asynchronous
		// connection arrives to prevent a second bind.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and unregistered in onStop; the
		// null checks keep repeated onStart calls from registering a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerAppReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerAppReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerAppReceiver(playlistReceiver, filter);
		}

		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again with real data.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is written only when present, so a restore reads null when no lookup was
		// running.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only when the info dialog is showing and its scroll view
		// exists; otherwise the previously stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingType", pendingType);
		outState.putInt("PendingIndex", pendingIndex);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework asks for a retained instance and reset in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the playlist's state and index before the screen
		// loses focus.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out before stopping unless the manager is already
		// saving it.
		if (playlistExpandable && !Audio162596_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled; its loop checks isCancelled and onPostExecute skips
		// the adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if a bind was requested, even if the connection never arrived; both flags are
		// reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Dropping the cached views makes the next setTrackTitle and updateSeekBar look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh spinner and clears the deferred request.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the blink timer keeps ticks from touching the time view after the activity is
		// gone; a running track-info task is cancelled too.
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always placed on the action bar with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is replayed now that the item can show it.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored preferences, not from the playlist, so the
		// menu matches what loadShuffleMode and loadRepeatMode return.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int resId;
				switch(repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Stop is sent as a service command; it is treated as handled even when no service is
		// connected.
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Repeat changes need a playlist. The shuffle cases leave handled false, so the base class
		// also sees the selection.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Share text preference order: the service's now-playing text, unless it is empty or the
		// no_track text, followed by the URL of a remote current item; then the playlist's current
		// item; and finally the theme name. For example, now-playing text "Track A" on a local
		// item gives listening_to("Track A").
		case R.id.share:
			String currentTrack = "";
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					currentTrack = getString(R.string.listening_to, text);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (currentTrack.length() > 0) currentTrack += " ";
					currentTrack += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				currentTrack = getListeningText(playlist.getCurrentItem());
			}
			if (currentTrack.length() == 0) {
				currentTrack = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
			startActivity(intent);
			handled = true;
			break;
		// Refresh saves the list position, then asks the manager to rebuild the playlist; the
		// reply arrives as PLAYLIST_EXPANDED.
		case R.id.refresh:
			handled = true;
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 shows track details. Both OK and cancel clear showingTrackInfo, so a later
		// state save does not reopen it.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		// Dialog 3 is an indeterminate wait shown during a lookup. Cancelling it stops the task,
		// forgets the item and removes the dialog, so the next showDialog(3) builds it fresh and
		// onPrepareDialog starts a new lookup.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs every time a managed dialog is shown. For dialog 2 it fills the fields from the
		// trackInfo* strings, and for dialog 3 it starts the lookup for trackInfoItem.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				// A missing title shows a placeholder; each other section hides its heading, rule
				// and text when its value is null or empty.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is applied in a posted runnable so it runs after the text has
						// been laid out; trackInfoScrollY is 0 for a new lookup and the saved
						// offset after recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata unless the URL is the last one that returned
			// nothing, in which case the info is shown at once with empty metadata. Other items
			// read tags through AssetMetadataTask or RemoteMetadataTask.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.url)) {
						trackInfoItem = audioItem;

						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onMetadataLoaded(TrackMetadata trackMetadata) {
								showTrackInfo(audioItem, trackMetadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;

					// The listener clears the task and item on its calling thread, then posts to
					// the UI thread to swap dialog 3 for dialog 2; a null result leaves artist,
					// album and year empty.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackInfo audioMetadata) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoArtist = audioMetadata != null ? audioMetadata.artist : "";
										trackInfoAlbum = audioMetadata != null ? audioMetadata.album : "";
										trackInfoYear = audioMetadata != null ? audioMetadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							// Asset paths are relative to the playlist folder when it has one. For
							// example, folder "audio" and url "a.mp3" open "audio/a.mp3".
							String fullPath = audioItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fullPath = audioFolder + "/" + fullPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch(IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// wait dialog is replaced by an error toast, posted through the
							// handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio162596.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// Without an item there is nothing to look up, so the wait dialog is removed and
				// an error is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio162596.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * True for any non-null URL other than the last one whose metadata came back empty.
	 */
	private boolean isNewHtml(String htmlSource) {
		return (htmlSource != null && !htmlSource.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String path) {
		// True only with a connected cache service and a non-empty path whose mapped file exists
		// on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player state off the UI
	 * thread. It returns whether any record changed, and onPostExecute then redraws the list. The
	 * activity field must be assigned before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio162596 activity;

		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// deleteUnused comes from the cache-enabled setting and downloadQueued from the
				// auto-download setting.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only a service playing a matching playlist can make one of these items
					// current; otherwise the empty item matches none.
					boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemPath = audioItem.url;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.cacheService.contains(itemPath)) {
								CacheItem item = activity.cacheService.getItem(itemPath);
								// A record marked downloaded is cleared unless caching is enabled
								// and the file is really there. For example, with caching disabled
								// every downloaded flag is reset.
								if (item.downloaded && !(deleteUnused && activity.cachedFileExists(itemPath))) {
									activity.cacheService.setDownloaded(itemPath, false);
									changed = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued items are re-submitted when auto-download is on, but only
								// if cacheable and not live; items shown as playing or streaming
								// that are no longer current are set to STOPPED.
								if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
									activity.cacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record reflects the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (matches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemPath, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(itemPath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemPath = audioItem.url;
							if (activity.cacheService.contains(itemPath) && activity.cacheService.getItem(itemPath).downloaded
									&& !(deleteUnused && activity.cachedFileExists(itemPath))) {
								activity.cacheService.setDownloaded(itemPath, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the adapter.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startRefreshProgress() {
		// Expands the action view if the refresh item exists; otherwise it records the request for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending flag is cleared in both cases, so a stopped spinner is not replayed when the
		// menu is created.
		progressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int overlayColor, int actionColor) {
		// -1 means no overlay colour, which leaves the bar background unchanged; the action colour
		// goes to applyToolbarTheme, where -1 means "derive from the theme".
		if (overlayColor != -1) {
			toolbarColor = overlayColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(actionColor);
	}

	/**
	 * Playback buttons, title and times get the active colour, and the shuffle and repeat
	 * indicators get the inactive one. updateShuffleIndicator and updateRepeatIndicator later
	 * switch an indicator to active when its mode is on.
	 */
	private void applyToolbarTheme(int actionColor) {
		if (actionColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = actionColor;
		}

		// Falls back to the active colour when the theme attribute is missing, so inactive
		// indicators are never left at the field default.
		inactiveColor = activeColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the system write-settings screen opened by
		// requestWriteSettings. If the permission is now granted, the pending tone request
		// continues; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					startSetTone(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type passed by startSetTone (1, 2 or 3); type 3 becomes
		// tone type 4 here. Pending values are cleared after any result, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTone(pendingIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTone(pendingIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTone(pendingIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Play hands the whole playlist to the service and starts the playlist's current
			// index, or 0 without a playlist, as a service command.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// the local selection moves and the list is redrawn without starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each confirmed with a toast.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id encodes the row position, so
		// onContextItemSelected reads the row from getItemId. Nothing is added for an invalid
		// position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs isNotPhone() to be true, which happens when there is no
			// TelephonyManager or it reports a phone type other than none.
			if (ringtoneMenuEnabled && isNotPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as one reported for a row no longer bound, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		// An item id of -1 carries no row, so the base class handles it.
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {

			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					// Tone changes first need write-settings access. Without it, the choice is
					// parked in pendingType and pendingIndex and the user is sent to grant it.
					if (canWriteSettings()) {
						startSetTone(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				break;

			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						startSetTone(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						startSetTone(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				break;

			case 4: // share
				if (shareMenuEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String currentTrack = getListeningText(audioItem);
							if (currentTrack.length() == 0) {
								currentTrack = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, currentTrack);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) startActivity(i);
				}
				break;

			// Info lookup only records the item and shows dialog 3; onPrepareDialog starts the
			// actual fetch.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Only cacheable, non-live items are downloaded. Through a connected cache service the
			// call is direct; otherwise a DOWNLOAD intent starts the service, and AUTOPLAY true
			// here versus false for group 12 is the only difference.
			case 11: // stream while caching
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14: // play
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the row is the service's current track of this same
				// playlist, so commands from other rows are ignored.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18: // reset progress
				// The current track is also rewound in the service. Stored progress is cleared
				// through the cache service when one is connected, and the list is redrawn only if
				// something was actually done.
				if (audioService != null && playlist != null) {
					boolean handledCommand;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						handledCommand = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						handledCommand = true;
					} else {
						handledCommand = false;
					}
					if (handledCommand) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deleting goes through the bound cache service or, without one, a DELETE intent to
			// AudioCacheService.
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unknown groups return the base result directly and skip the handled = true
				// below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}

		return handled;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another playlist's playback does not move these controls.
			if (isCurrentPlaylistPlaying()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The STATE extra holds a PlaybackState constant name.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Preparing shows the new title, switches to the pause button and zeroes
						// the time; Stopped resets the bar and blanks a real title; Playing
						// restarts seek updates; Paused starts blinking.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Every state change redraws the list so row state icons follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track. A real text that arrives while
					// stopped and a title is shown blanks the title instead.
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					}
					setTrackTitle(newTitle);
				} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					String newTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (newTitle != null) {
						setTrackTitle(newTitle);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateNow stays true only when the service is connected and either has no
				// playlist or one matching ours.
				boolean updateNow = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateNow = false;
				}

				// Modes are read from preferences before the swap and forced onto the loaded
				// playlist, so stored user choices win over what the file contained.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio162596_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playlist is synced into the service, shown, and its indicators
					// refreshed; it is then saved back through the manager.
					syncServicePlaylist(playlist);

					updateAdapter();

					updateIndicators();

					savePlaylist();

					if (updateNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused track restarts the blinking time display once the new playlist is
					// in place.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that is missing or too old is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED, but without saving, since expandPlaylist
				// already asks the manager to save, and it ends the refresh spinner.
				boolean updateNow = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateNow = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio162596_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					updateIndicators();

					if (updateNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs the spinner
				// stopped.
				String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus stat = PlaylistStatus.valueOf(error);
					switch(stat) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this screen's playlist object, index mapping is
				// skipped; a service playlist that does not match the new one is left alone and is
				// not replaced.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept if it still points at the item being
					// played. Otherwise the playing item is searched in the new playlist first
					// with indexOf, then by URL. For example, a track that moved from index 3 to 5
					// is found by URL, and the new playlist becomes current at 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state so rows show the right
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void expandPlaylist() {
		// The manager is seeded with an empty playlist carrying the id, modes and class name. It
		// then gets the four resource arrays and the file name, with save-after-expanding set; the
		// result returns as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162596_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162596/playlist_593566_417767_162596";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio162596_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162596_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162596_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162596_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162596_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162596_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds; 0 is passed from onCreate while restoring track info. The
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.LOAD", null, this, Audio162596_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162596_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162596.PlaylistManager.action.SAVE", null, this, Audio162596_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162596_playlist.json");

		// The manager saves whatever is registered as its current playlist, so it is set before
		// the SAVE command starts.
		Audio162596_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a matching playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The selection moves even when playback cannot start, so the list still highlights
			// the tapped row.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only if the adapter has an item at that position and the service is
		// known; the whole playlist goes along with the TRACK_INDEX extra.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updateSeekBar fetch the new now-playing text. Without
			// a binding, the same play intent is used to bind.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateAdapter() {
		if (recyclerView != null) {
			// The adapter is created on first use and given the new playlist afterwards; the saved
			// scroll row from savePosition is then restored.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162596));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// The check reads as isStopped() || (isPaused() && !matches). For example, a
				// service paused on this same playlist is not restarted, but one paused on another
				// playlist is.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF; an unknown stored name makes valueOf throw. The
			// fallbacks below apply only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Reads "PLAYLIST_MODE" with a SEQUENTIAL default, with the same fallback chain as
			// loadRepeatMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local playlist each time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only if its order differs from ours, so a
			// shared instance already shuffled above is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is persisted with commit, which writes synchronously, so loadShuffleMode sees
		// it at once.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only changes the tint to active and keeps the current icon.
			case SHUFFLE:
				control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service, the local playlist, the indicator and preferences are all updated, so each
		// reader of the repeat mode agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch(repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the
				// plain repeat icon.
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces this one, so ALL_TRACKS ends up in the
				// active colour.
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateIndicators() {
		// Both indicators are redrawn from stored preferences.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private boolean canWriteSettings() {
		// From Android M the user must grant WRITE_SETTINGS through a system screen; earlier
		// versions are treated as always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * One listener receives both buttons, distinguished by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettings(final int type, final int selectedId) {
		// The choice is parked so onActivityResult can resume it after the settings screen
		// returns.
		pendingType = type;
		pendingIndex = selectedId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system screen for modifying settings for this package, with
						// request 50, which onActivityResult recognises.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or it reports a phone type other than none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startSetTone(int type, int selectedId) {
		pendingType = type;
		pendingIndex = selectedId;
		// Writing the tone needs storage permission. When a rationale is due, a dialog explains
		// first; the permission request uses the menu type as its code, which
		// onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio162596.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With permission already held, menu type 3 becomes tone type 4; for example, choosing
			// the alarm entry calls setTone(row, 4). Pending values are then cleared.
			switch(type) {
			case 1:
				setTone(selectedId, 1);
				break;
			case 2:
				setTone(selectedId, 2);
				break;
			case 3:
				setTone(selectedId, 4);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void setTone(int selectedId, int type) {
		// Tone setting requires mounted external storage, a valid row, and an item that is not a
		// live stream; type 1 is also refused when isNotPhone() is false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(selectedId)) {
					audioItem = playlist.getItem(selectedId);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isNotPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the tone
						// type; it reports back through the broadcasts that SetRingtoneReceiver
						// listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the tone types 1, 2 and 4 produced by startSetTone are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch(type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are listed in the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162596_activity_title);
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void showToast(String text) {
		// Empty or null text is ignored.
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 when none is fully visible;
			// updateAdapter scrolls back to it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// With a playlist, its playback state name and current index are stored
						// alongside the row.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, since onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service holds this playlist; otherwise it is
			// disabled and left as is.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The max is the track duration, so progress values are positions in the
					// service's time units; a missing position or duration shows 0:00.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the title view reference was cleared, as
					// playTrack and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the
				// elapsed label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		// Looks the bar up if needed, zeroes it and resets the elapsed label.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, and forces it visible so it is not left hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is updated even when the view is missing, so the title can still be saved and
		// restored.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause appears only when playing and the
		// service holds this playlist.
		boolean visible = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share sentence for an item. A title gets an optional "(artist, album, year)"
	 * suffix listing only the present parts, and remote items get their URL appended; an untitled
	 * item falls back to its URL. For example, title "T", artist "A" and album "B" give "T (A,
	 * B)". An empty result yields "" rather than a listening_to sentence.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text == null || text.length() == 0) {
				text = audioItem.url == null || audioItem.url.length() == 0 ? "" : audioItem.url;
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) text += " ";
					text += audioItem.url;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		// The task and item are cleared on the calling thread before the UI work is posted, so a
		// cancel meanwhile finds nothing left to stop.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Null or empty metadata shows only the item title, with no stream block.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							// A known song title is appended after a blank line; the stream block
							// lists online status, current and unique listeners, peak, maximum and
							// bitrate, one per line.
							trackInfoTitle = audioItem.title + eol + eol + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ eol
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// A stream whose metadata came back empty is remembered, so isNewHtml skips
					// fetching it next time.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) lastBadHtml = audioItem.url;
				}
			});
		}
	}
}
