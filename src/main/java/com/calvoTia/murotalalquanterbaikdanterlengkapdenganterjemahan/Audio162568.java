/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, skip, shuffle and repeat commands to a bound AudioService, using
 * start intents and direct calls. Playback state comes back as broadcasts, which
 * AudioServiceReceiver turns into updates of the seek bar, time labels, title and play/pause
 * buttons. PlaylistManagerReceiver swaps in playlists that Audio162568_PlaylistManager loads or
 * expands in the background; once matches() reports the two playlists as equivalent, the activity
 * and the service share one Playlist object. Binding and receiver registration happen in onStart
 * and are undone in onStop, so the service fields can be null outside that window. Context menus
 * and dialogs add track info lookups, cache actions, and setting a track as ringtone, notification
 * or alarm sound behind permission prompts.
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioService.PlaybackState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.AdvanceReason;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistSource;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and as the playlist adapter's item and
 * context-menu listener, so the adapter reports row taps and long-presses back here by playlist
 * index.
 */
public class Audio162568 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Stays -1 until onCreate resolves it through ThemeHelper; the share actions use it to name
	 * the theme in their fallback text.
	 */
	int themeId = -1;

	/**
	 * One checker shared by every instance; isParentReachable hands it this activity and a fixed
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean initialized;
	static {
		initialized = true;
	}

	/**
	 * Track info dialog contents. showTrackInfo or the tag listener fills them, onPrepareDialog
	 * reads them for dialog 2, and onSaveInstanceState and onCreate carry them across recreation.
	 * A null or empty value hides that field's heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. If it is non-null after recreation, onCreate knows a
	 * lookup was in flight and loads the playlist with a max age of zero.
	 */
	AudioItem trackInfoItem;
	/**
	 * The lookup currently running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared as soon as showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URL of the last live stream whose metadata came back empty; isNewHtml compares
	 * against it so the same stream is not fetched again. Volatile because the fetch callbacks may
	 * run off the UI thread.
	 */
	volatile String lastHtml;

	/**
	 * playlistExpandable marks a playlist that must come from the playlist manager; it drives the
	 * save in onStop and the re-expand or reload in onRestart. refreshPending makes the next
	 * service connection or list update start track 0, and onCreate resets it to false.
	 */
	private boolean playlistExpandable, refreshPending;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Remember a sound-setting request while the user is away on a permission prompt or the system
	 * settings page. -1 means nothing is pending. Both are saved in instance state so a recreated
	 * activity can still finish the request.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Replaced in onStart by the play mode stored through PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so quick mode toggles replace the visible text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Semi-transparent white defaults. applyThemeColor replaces both, taking them from the toolbar
	 * theme or from the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested covers the gap after bindService is called but before the connection arrives,
	 * so onStart does not bind twice and onStop still unbinds a connection that never completed.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches. They decide which context menu entries appear and whether the share action
	 * stays in the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * The visibility to apply on the next blink tick; the first tick after a stop hides the label,
	 * because the flag starts false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread; background callbacks post their dialog and field
	 * updates through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Runs when AudioService binds. It decides whether the activity adopts the service's playlist
	 * or hands its own over, then refreshes the controls and indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service itself, so the activity can call the
			// service directly without going through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// If the service is paused on this playlist when the activity reconnects, the
			// current-time label starts blinking straight away, matching what a Paused broadcast
			// would do.
			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Adoption rule: if the service holds a non-empty playlist that matches ours, our
			// field switches to the service's object so both share one current index and state. If
			// the service has no playlist or an empty one, ours is handed over. A non-matching
			// service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;

						// Auto-play is cleared along with resetting startIndex; playback here
						// starts only from explicit play intents such as the one built in
						// playTrack.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						// The adapter still points at the old object, so it is repointed;
						// otherwise rows would show a stale current track.
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending refresh is consumed here by playing the first track, then the flag is
				// cleared so it fires only once.
				if (refreshPending) {
					playTrack(0);

					refreshPending = false;
				}
			}

			// Indicators are redrawn from the persisted modes now that the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference itself stays set until
			// onDestroy.
			serviceBound = false;
		}
	};
	private AudioService audioService;

	/**
	 * When the cache service binds, the activity stores it and asks it to load this screen's cache
	 * data file. A disconnect clears the flag and the cache handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio162568_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheHandle cacheHandle;

	/**
	 * Each tick flips the current-time label between visible and invisible. The callers start it
	 * while paused and, whenever they stop it, set the label back to VISIBLE themselves.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * This runnable updates the progress bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Repeats once a second only while the service reports that it is playing, so a pause
			// or stop ends the polling without removing the callback. A position of -1 means
			// unknown and shows 0:00.
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);

					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * This broadcast receiver receives state change and progress update messages
	 * from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist matches this screen's, so
			// playback started from another playlist does not move these controls.
			if (isCurrentPlaylistPlaying()) {
				// The action is used to send a "state-changed" message.
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state extra is missing or is not the name of a
					// PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
						// A new track is being prepared: show its title, switch to the pause
						// button, stop any blinking and reset the position display to zero.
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

							setCurrentTime("0:00");

							break;

						case Playing:
							// Re-reads duration, position and seek listener from the service; this
							// also starts the one-second progress polling.
							updatePlaybackUi();

							// Set the play/pause buttons to "pause".
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						case Paused:
							// Set the play/pause buttons to "play".
							updatePlayPauseButtons(false);

							// Paused is the only state that starts the blink; every other state
							// stops it and restores the label.
							if (blinkTimer != null) {
								blinkTimer.start();
							}

							break;

						case Stopped:
							// onStop clears seekBar, so a Stopped broadcast after a restart looks
							// the view up again before resetting it.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							// Set the play/pause buttons to "play".
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared on stop unless it already shows the no-track
							// text, which stays visible.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;

						default:
							break;
					}

					// Notify the RecyclerView of a state change so it can update the row in view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				// The action is used to send a "progress changed" message.
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {

					// Listen for position updates.
					if (seekBar != null) {
						// The service pushes position updates here in addition to the activity's
						// own one-second polling; both write the same seek bar and label.
						int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

						// Update the position of the SeekBar and the current time.
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no-track message. A real text is blanked when the
					// service has stopped and the label already holds something other than the
					// no-track message.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null &&
								audioService.getPlaybackState() == PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// We've stopped and have more than just the "Nothing playing" text here,
							// so don't display the text.
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					// Errors take over the title label; a broadcast without a message leaves the
					// label as it was.
					String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace the current
	 * one and are pushed to the service; a failed load starts an expansion; an expansion error
	 * ends the progress spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares against the
				// old playlist. It is true when the service is bound and either has no playlist
				// yet or has one matching what this screen showed.
				boolean serviceIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				// The modes are read from preferences before the swap, so the loaded playlist
				// takes the user's current shuffle and repeat settings instead of the ones saved
				// with it.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio162568_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Order matters here: the field is swapped first, then syncServicePlaylist
					// carries the service's current track into the new object, and only then is
					// the list redrawn.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged modes are written back at once through the manager's save action.
					requestSavePlaylist();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// Restores the paused blink that the swap may have lost; updatePlaybackUi does
					// not start it.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is rebuilt from the track resources.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that no save request follows, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean serviceIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio162568_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}

				// Stop the indeterminate progress indicator.
				stopRefreshing();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

				if (playlistStatusName != null) {
					// Only ERROR_EXPANDING has an effect. valueOf throws if the status extra is
					// not the name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(playlistStatusName);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Stop the indeterminate progress indicator.
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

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

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Scroll offset of the track info dialog. It is restored after the description is set and
	 * reset to 0 whenever new info is shown.
	 */
	int scrollY;

	/**
	 * The toolbar item whose expanded action view shows refresh progress; it is null before the
	 * menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before the menu exists; onCreateOptionsMenu starts the progress
	 * once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
	 * that come from the playlist manager.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The current track's title or the text set by setTrackTitle().
	 */
	private String statusText;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is up; it is restored after recreation so onPrepareDialog
	 * fills the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * Content view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View infoView;

	/**
	 * Delegates to the shared checker with this activity and a fixed key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Wires the controls and restores saved state, then picks a playlist source. If the manager is
	 * already loading or expanding, the activity waits for its broadcast. An expandable playlist
	 * is requested from disk. Any other playlist is built straight from the track resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio162568_activity_title);

		// With the inflated id set to NO_ID, the inflated layout keeps its own ids, which the
		// later findViewById calls for the controls depend on.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already cached, and gets a listener only if
		// the layout has it.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler is used without a null check here and in several handlers, so the layout
		// must provide it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Audio162568.this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		boolean hasTrackInfo = false;

		// Restores dialog contents, label text, refresh flags and any pending permission request
		// saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved lookup item means track info was being fetched when the activity went away.
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Puts the last label text back before the service has reconnected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
		}

		refreshPending = false;

		// The manager is busy, so its broadcast will deliver the playlist. On a fresh start the
		// expandable flags are computed here; after recreation they came from the bundle. Progress
		// is shown only for an expansion.
		if (Audio162568_PlaylistManager.isLoadingOrExpanding(Audio162568.this)) {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction
						= Playlist.isExpandable(Audio162568.this,
							R.array.Audio162568_track_types,
							R.array.Audio162568_track_files);
			}

			if (Audio162568_PlaylistManager.isExpanding(Audio162568.this)) {
				startRefreshing();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(Audio162568.this,
					R.array.Audio162568_track_types,
					R.array.Audio162568_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum age of the saved playlist. It is 0 while track info is showing or in
				// flight, which forces a fresh load, and 86400000 milliseconds (24 hours)
				// otherwise.
				startPlaylistLoad((showingTrackInfo ||
						hasTrackInfo) ? 0L :
						86400000L);
			}
			else {
				// A non-expandable playlist is built in memory from the files, titles,
				// descriptions and types arrays, using the persisted shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio162568.this);
				expander.id = "Audio162568/playlist_593566_417767_162568";

				Playlist.PlaylistExpander tracksExpander = expander.fromResources(Audio162568.this,
						R.array.Audio162568_track_files,
						R.array.Audio162568_track_titles,
						R.array.Audio162568_track_descriptions,
						R.array.Audio162568_track_types);
				tracksExpander.source = PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();

				playlist = tracksExpander.build();

				updateList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(Audio162568.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the colours from the toolbar theme; the swatch
		// callback may replace them later.
		applyThemeColor(-1);
	}

	/**
	 * Play hands the playlist to the service and asks it to start at the playlist's current index;
	 * pause and stop send the matching service actions. Previous and next go through the service
	 * when it plays this playlist; otherwise they only move the local selection and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Falls back to index 0 when there is no playlist.
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service does not hold this playlist, no intent is sent and only the
				// highlighted row changes.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio162568.this, audioService.getClass());

					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio162568.this, audioService.getClass());

					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index plays that row.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the playlist index, which
	 * onContextItemSelected decodes. Menu.NONE is 0, so the groups are 6 for track info and 1 to 4
	 * for the sound and share actions; the ringtone entry needs a phone-capable device.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(Menu.NONE + 6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(Menu.NONE + 1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(Menu.NONE + 2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(Menu.NONE + 3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(Menu.NONE + 4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist index; an item id of -1 goes
	 * to the superclass. Groups 11 to 19 cover cache, playback and progress actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int index = item.getItemId();

		if(index != -1) {
			switch (item.getGroupId()) {
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
				// lookup.
				case Menu.NONE + 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							trackInfoItem = audioItem;

							showDialog(3);
						}
					}

					break;

				// Queues a download of a cacheable non-stream item, either through the bound cache
				// service or, if unbound, through a DOWNLOAD intent that starts the service.
				case Menu.NONE + 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null &&
								audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							}
							else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					break;

				// Same as group 12, except that the third download argument is true and the
				// intent's AUTOPLAY extra is true.
				case Menu.NONE + 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null &&
								audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							}
							else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;

				// Cancelling needs a bound cache service; without one, nothing happens.
				case Menu.NONE + 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
							}
						}
					}

					break;

				case Menu.NONE + 14:
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();

					result = true;

					break;
				}

				case Menu.NONE + 15:
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();

					result = true;

					break;
				}

				// Pauses only when the index is the service's current track in a matching
				// playlist; any other row is left alone.
				case Menu.NONE + 16:
				{
					boolean playingItem = false;

					if (audioService != null &&
							playlist != null &&
							playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							playingItem = true;
						}
					}

					if (playingItem) {
						if (audioService != null) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());

							startService(intent);
						}
					}

					break;
				}

				case Menu.NONE + 17:
				{
					boolean playingItem = false;

					if (audioService != null &&
							playlist != null &&
							playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							playingItem = true;
						}
					}

					if (playingItem) {
						if (audioService != null) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());

							startService(intent);
						}
					}

					break;
				}

				// Resets saved progress. For the service's current track it also seeks to 0; other
				// rows only have their cache progress zeroed, which needs a bound cache service.
				// The list redraws only if something changed.
				case Menu.NONE + 18:
				{
					boolean refresh = false;

					if (audioService != null &&
							playlist != null) {
						boolean playingItem = false;

						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								playingItem = true;
							}
						}

						if (playingItem) {
							audioService.startIndex = 0;

							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);

							refresh = true;
						}
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// Deletes the cached file through the bound cache service, or with a DELETE intent
				// if it is not bound.
				case Menu.NONE + 19:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							}
							else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

								startService(intent);
							}
						}
					}

					break;
				}

				// Group n becomes request code n. If the app may already write system settings,
				// the storage permission check comes next; otherwise the user is sent to grant
				// that first, and onActivityResult resumes the request.
				case Menu.NONE + 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;

				case Menu.NONE + 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;

				case Menu.NONE + 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;

				// Shares a text built from the selected item. A missing item or playlist shows a
				// toast instead, and no chooser opens.
				case Menu.NONE + 4:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);

								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
											ThemeHelper.getThemeName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);

								shareIntent.setType("text/plain");

								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For dialog 2 this fills the info view from the trackInfo fields. For dialog 3 it starts the
	 * lookup: live streams fetch stream metadata, and files read their tags from an asset
	 * descriptor or a remote URL.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (infoView != null) {
					TextView trackTitle = (TextView) infoView.findViewById(R.id.title_text);

					if (trackTitle != null) {
						// A missing title shows a placeholder, because the title row is never
						// hidden.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitle.setText(trackInfoTitle);
						}
						else {
							trackTitle.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

					// Each optional field follows one pattern: a non-empty value shows its
					// heading, rule and text; an empty or null value hides all three.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);

							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);

							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);

							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);

							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);

							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream already known to return empty metadata is not fetched again; the
					// dialog opens at once with empty metadata.
					if (isNewHtml(audioItem.url)) {
						trackInfoItem = audioItem;

						// The callback goes through showTrackInfo, which posts its dialog work to
						// the handler.
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						});

						trackInfoTask = metadataTask;

						metadataTask.execute(new String[] { audioItem.url });
					}
					else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					trackInfoItem = audioItem;

					// Tag results are posted to the handler, so the dialog and field updates run
					// on the UI thread whichever thread delivers them. A null result falls back to
					// the item's own fields.
					final TrackInfoListener audioInfoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {
							// A file whose tags can't be read shows the item alone.
							if (info == null) {
								showTrackInfo(audioItem, null);
								return;
							}
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// The progress dialog is removed before the info dialog is
									// shown.
									removeDialog(3);

									// A file without a title tag shows the item's own title.
									trackInfoTitle = info.title.length() > 0 ? info.title : audioItem.title;
									trackInfoAlbum = info.album;
									trackInfoArtist = info.artist;
									trackInfoYear = info.year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;

									scrollY = 0;

									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					};

					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(audioInfoListener);

						trackInfoTask = assetTask;

						try {
							String fromUri = audioItem.url;

							// Assets of a playlist stored in a subfolder are opened relative to
							// that folder; for example, folder "q" and url "t.mp3" open "q/t.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								// Specify the file path if the playlist is in a subdirectory.
								fromUri = playlist.folder + "/" + fromUri;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(audioInfoListener);

						trackInfoTask = remoteTask;

						remoteTask.execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				// There is no item to look up, so the progress dialog is just removed on the next
				// loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * cache sync, stops blinking, unbinds the service, unregisters the three receivers and drops
	 * cached views so onStart finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio162568_PlaylistManager.isSavingOrExpanding(Audio162568.this)) {
			requestSavePlaylist();
		}

		if (syncCacheTask != null) {
			syncCacheTask.cancel(true);

			syncCacheTask = null;
		}

		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unbinds even if the bind was only requested, since bindService was still called for this
		// connection.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);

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

		// Cleared so that setTrackTitle and updatePlaybackUi look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * Request 50 comes back from the system write-settings screen. If the permission is now
	 * granted, the pending sound request continues to the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 become sound types 1, 2 and 4. The pending request is cleared
	 * afterwards in every case, including denials and foreign codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// Reset my pending request.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Supplies audio_main as this screen's layout to the base activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the service once, registers receivers for service, ringtone and playlist-manager
	 * broadcasts, and refreshes the controls. The activity has no service until onServiceConnected
	 * runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Retrieve the preferred playback mode.
		playerType = PodcastPreferences.getPlayMode(this);

		// bindRequested stops a second bind while the first is still pending.
		if (!serviceBound &&
				!bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
					this, AudioService.class);

			serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so registrations stay paired.
		if (audioServiceReceiver == null) {
			// Create a receiver to receive the state change and progress update
			// messages sent by this activity's corresponding AudioService.
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * A background of -1 means no swatch colour, and the controls bar keeps its colour. The
	 * foreground is passed on as is, and -1 again means a theme-derived colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(foregroundColor);
	}

	/**
	 * Brings the cache entries of the playlist in line with the files on disk
	 * and the service's playback state.
	 */
	final class SyncCacheTask extends AsyncTask {
		Audio162568 activity;

		/**
		 * For each item: the downloaded flag is cleared when caching is off or the file is gone;
		 * queued items start downloading when auto-download is on; stale PLAYING or STREAMING
		 * entries become STOPPED; the service's current track takes the service's state. The
		 * result says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean save;

			if (activity.playlist != null &&
					activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, a placeholder item is compared
					// instead, and the current-item branches are further gated by
					// isPlaylistPlaying.
					AudioItem currentItem = isPlaylistPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					save = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// For example, an entry marked downloaded whose file was deleted,
								// or any downloaded entry while caching is disabled, is marked not
								// downloaded and the list is flagged for a redraw.
								if (cacheItem.downloaded &&
										!(cacheEnabled && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setDownloaded(uri, false);

									save = true;
								}

								CacheState cacheState = cacheItem.state;

								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url,
												false, false);
									}
								}
								else if ((cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) &&
										(!isPlaylistPlaying || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheState.STOPPED);

									save = true;
								}
							}

							// The current track's entry mirrors the service: streaming playback,
							// file playback and paused each set their own state. A stopped service
							// leaves the entry as it was.
							if (isPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);

										save = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);

										save = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);

									save = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the downloaded flags are checked against
					// the disk.
					int count = activity.playlist.size();

					save = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.url;

							if (activity.cacheService.contains(uri) &&
									activity.cacheService.getItem(uri).downloaded &&
									!(cacheEnabled && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);

								save = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				save = false;
			}

			return new Boolean(save);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean save = (Boolean) result;

			if (!isCancelled()) {
				if (save) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private SyncCacheTask syncCacheTask;

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise it checks the
	 * cache service's file path on disk.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URI counts as not new, so a live stream without a URL is never fetched.
	 */
	private boolean isNewHtml(String uri) {
		boolean isNewHtml = false;

		if (uri != null) {
			if (!uri.equals(lastHtml)) {
				isNewHtml = true;
			}
		}

		return isNewHtml;
	}

	/**
	 * Produces "title (album, artist, year)", leaving out empty parts, and adds the URL for remote
	 * items; with no title, the URL alone is used. For example, title T, artist R and year Y give
	 * "T (R, Y)". The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null &&
						album.length() > 0;
				boolean hasArtist = artist != null &&
						artist.length() > 0;
				boolean hasYear = year != null &&
						year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = nowPlayingText + " (";

					if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;

						if (hasArtist) {
							nowPlayingText = nowPlayingText + ", " + artist;
						}

						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;

						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}

					nowPlayingText = nowPlayingText + ")";
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + audioItem.url;
				}
			}
			else if (audioItem.url != null &&
					audioItem.url.length() > 0) {
				nowPlayingText = audioItem.url;
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot, set before the
	 * service starts; the intent carries only the file name.
	 */
	private void requestSavePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.SAVE", null,
				Audio162568.this, Audio162568_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162568" + "_playlist.json");

		Audio162568_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager answers with a loaded or not-loaded broadcast; a saved file older than the given
	 * age is not used.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.LOAD", null,
				Audio162568.this, Audio162568_PlaylistManager.class);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162568" + "_playlist.json");

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Pins share to the toolbar or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh that began before the menu existed gets its progress
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu modeMenu = menuItem.getSubMenu();

			if (modeMenu != null) {
				ShuffleMode mode = getShuffleMode();

				int subMenuItem = (mode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = modeMenu.findItem(subMenuItem);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu modeMenu = menuItem.getSubMenu();

			if (modeMenu != null) {
				RepeatMode mode = getRepeatMode();

				int subMenuItem;

				switch (mode) {
					case ALL_TRACKS:
						subMenuItem = R.id.repeat_mode_all;

						break;

					case OFF:
						subMenuItem = R.id.repeat_mode_off;

						break;

					case ONE_TRACK:
						subMenuItem = R.id.repeat_mode_single;

						break;

					default:
						subMenuItem = R.id.repeat_mode_off;

						break;
				}

				MenuItem modeItem = modeMenu.findItem(subMenuItem);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when an item in the options menu is selected.
	 *
	 * @param item The selected menu item.
	 * @return <code>true</code> if the item was handled here or by the super class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;

		// The shuffle entries leave handled false, so the superclass also sees them.
		if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			// Repeat entries are handled only when a playlist exists; without one they fall
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);

				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);

				handled = true;
			}
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// Saves the list position before expanding, so updateList can scroll back to it when
			// the expanded playlist arrives.
			saveListState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (itemId == R.id.share) {
			// Builds the share text from the service's now-playing text plus the URL of a remote
			// track. Without a service track it uses the playlist's current item, and if all else
			// is empty it names the theme.
			String nowPlayingText = "";

			if (audioService != null &&
					audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null &&
						currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + currentItem.url;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(shareIntent);

			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(intent);
			}

			handled = true;
		}

		return handled ? handled :
				super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the persisted repeat mode, default OFF. The playlist, service or OFF fallbacks apply
	 * only when no preferences object is returned, and valueOf throws on a stored name that is not
	 * a constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

			result = RepeatMode.valueOf(repeatModeName);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
	 * SEQUENTIAL as default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

			result = ShuffleMode.valueOf(shuffleModeName);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * position saved by saveListState in this activity's own preferences.
	 */
	private void updateList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				adapter = new PlaylistAdapter(
						this,
						Audio162568.this, Audio162568.this, playlist,
						R.layout.audio_list_row_audio162568);

				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;

				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending) {
				if (playlist != null && audioService != null) {
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());

					// && binds tighter than ||, so a refresh plays track 0 when the service is
					// stopped, or when it is paused on a different playlist. A service paused on
					// this playlist is left paused.
					if (audioService.isStopped() ||
							audioService.isPaused() &&
							!playlistPlaying) {
						playTrack(0);
					}

					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Names this screen for analytics with its title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162568_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Looks the view up lazily, because onStop and the stub inflation can leave it unset.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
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

	/**
	 * Enables seeking only while the service holds this playlist. It sets the bar's range to the
	 * track duration, syncs the position and labels, starts polling when playing and installs the
	 * seek listener; any other case disables the bar.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null &&
					isCurrentPlaylistPlaying()) {
				// Enable the SeekBar to show playback progress if we're
				// currently playing an item.
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set the SeekBar's maximum to the audio track's duration.
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null only before the first setTrackTitle or after onStop
					// or playTrack cleared it, so the service title is re-read only then.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();

					// Ensuring we have a valid progress.
					if (progress != -1) {
						// Set the initial progress in the SeekBar and init the
						// time labels.
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Ensuring we have a valid track duration.
					int duration = audioService.getDuration();

					// A duration of -1 means unknown and shows 0:00.
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Start updating the seekbar position.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Allow the user to seek through the playback of this track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only seek through the track when the user moved the thumb.
						if (fromUser && audioService != null) {
							// Set the time position in the audio file.
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							// Update the time text in the seekbar's view.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();

				updatePlayPauseButtons(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Clears the lookup state, then on the UI thread removes the progress dialog and fills the
	 * dialog fields. Stream metadata becomes extra title lines plus a status block of online
	 * state, listeners, peak, maximum and bitrate, each on its own line. Artist, album and year
	 * are always blank here.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata md) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// The comparison with TrackMetadata.empty() is by identity, so only that exact
					// object counts as empty.
					if (md != null && md != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (md.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + md.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast =
								((md.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, md.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, md.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					scrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					// Remembering the URL makes isNewHtml skip the network fetch the next time
					// this stream's info is opened.
					if (audioItem.type.isLiveStream() && md == TrackMetadata.empty()) {
						lastHtml = audioItem.url;
					}
				}
			});
		}
	}

	/**
	 * Saves the list position and playlist state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (-1 when none is fully visible becomes 0) plus the
	 * playlist's state name and current index. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Dialog 2 is the info dialog; both OK and cancel clear showingTrackInfo. Dialog 3 is the
	 * indeterminate progress dialog; cancelling it cancels the lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio162568.this);

				infoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(Audio162568.this).setCancelable(true)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(Audio162568.this);

		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// A cancel after the lookup has already finished does nothing, because
						// showTrackInfo cleared trackInfoTask.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});

		        return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For manager-backed playlists: an EXPANDED status expands again, a SAVED status reloads with
	 * a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio162568_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Seeds the manager's slot with an empty playlist carrying this screen's id and modes, passes
	 * the four resource array ids and asks for a save afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio162568_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162568/playlist_593566_417767_162568";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio162568_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio162568_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio162568_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio162568_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio162568_track_types);

		// Set the playlist filename.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162568" + "_playlist.json");

		// Save the playlist after expanding it.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}

	/**
	 * Expands the refresh action view if the menu exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared in both cases so a later menu creation does not restart the spinner.
		startProgressWhenReady = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any lookup and drops the service reference so receivers and tasks no longer reach
	 * it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);

			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and tint it inactive; SHUFFLE only changes the
	 * tint and keeps the current icon.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleModeView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);

					break;

				case SHUFFLE:
					shuffleModeView.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);

					break;

				default:
					shuffleModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist (reshuffling it for SHUFFLE) and to the service's
	 * playlist, then updates the indicator, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from the freshly
				// shuffled local playlist, and always when there is no local playlist.
				boolean shouldShuffle = (playlist != null) ?
						!servicePlaylist.hasSameOrder(playlist) : true;

				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());

				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The dialog scroll offset is read live from the dialog, and only while it is showing;
	 * otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					scrollY = scrollView.getScrollY();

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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
	}

	/**
	 * Null or empty messages are dropped; otherwise the one shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Stores the pending request and sets the sound once the storage permission
	 * is granted, asking for it first if needed.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param playlistItemIndex The index of the selected playlist item.
	 */
	private void requestStoragePermissionAndSet(int requestCode, final int playlistItemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = playlistItemIndex;

		// Records the request first, so the permission result or the rationale dialog can find it
		// later.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

		  	// Should we show an explanation?
		  	if (ActivityCompat.shouldShowRequestPermissionRationale(Audio162568.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		  		showConfirmDialog(getString(R.string.file_save_permission_request),
		  				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the stored code, so onRequestPermissionsResult
								// gets the same 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio162568.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Reset my pending request.
								pendingRequestCode = -1;
								pendingItemIndex = -1;

								break;

							default:
								// Reset my pending request.
								pendingRequestCode = -1;
								pendingItemIndex = -1;

								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Reset my pending request.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
		  	}
		  	else {
				ActivityCompat.requestPermissions(Audio162568.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
		  	}
		}
		else {
			// We already have WRITE_EXTERNAL_STORAGE permission.
			switch (requestCode) {
				case 1:
					// Code 3 becomes sound type 4 here and in onRequestPermissionsResult, matching
					// getRingtoneTypeName.
					setAsSound(playlistItemIndex, 1);

					break;

				case 2:
					setAsSound(playlistItemIndex, 2);

					break;

				case 3:
					setAsSound(playlistItemIndex, 4);

					break;

				default:
					break;
			}

			// Reset my pending request.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Determine whether the user has granted this app the ability to alter system settings.
	 *
	 * @return Whether the user has granted this app the ability to alter system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		// Before Android 6.0 there is no runtime write-settings grant, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Asks the user to let this app alter system settings before a sound is set.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param itemIndex The index of the selected playlist item.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system page for this package's write-settings permission. Its
						// result returns to onActivityResult with request code 50.
						Intent manageWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageWrite.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));

						startActivityForResult(manageWrite, 50);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
						// Reset my pending request.
						pendingRequestCode = -1;
						pendingItemIndex = -1;

						break;

					default:
						// Reset my pending request.
						pendingRequestCode = -1;
						pendingItemIndex = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reset my pending request.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can still save
	 * the label text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; a cancel
		// goes to the separate cancel listener.
		new AlertDialog.Builder(Audio162568.this)
				.setMessage(message)

				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)

				.create().show();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// The pause button shows only when asked for and the service holds this playlist;
		// otherwise play is shown.
		if (showPause && isCurrentPlaylistPlaying()) {
			showPause = true;
		}
		else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the track selected in the playlist as the device's ringtone,
	 * notification sound or alarm sound.
	 *
	 * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound.
	 */
	private void setAsSound(int playlistItemIndex, int type) {
		// Requires mounted external storage. Live streams are rejected, and ringtones also need a
		// phone-capable device. The request then goes to SetRingtoneService with the item, the
		// playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(playlistItemIndex)) {
					audioItem = playlist.getItem(playlistItemIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (isPhoneCapable() || type != 1) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only types 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;

		switch (type) {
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

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 *
	 * @return <code>true</code> if the device can act as a phone; <code>false</code>
	 * otherwise.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = true;

		// With no telephony manager the device is still treated as phone-capable.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneCapable = false;
			}
		}

		return phoneCapable;
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service, keeping the
	 * service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service holds a different object, the new playlist is handed over only
				// if it matches the service's list, and the service's current track is carried
				// over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// If the current index points to a different item, look up
					// the track the service is currently playing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);

							if (index == -1) {
								index = loadedPlaylist.indexOfUri(audioItem.url);
							}
						}
						else {
							index = -1;
						}
					}

					// If we have a valid current index, set the current item
					// according to it.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so the new playlist's rows show the correct
				// state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);

			audioService.startIndex = 0;
		}
	}

	private void applyThemeColor(int color) {
		// -1 takes the toolbar theme's primary colour; any other value is used as given. The
		// inactive colour is derived from the active one.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon in the inactive colour; ALL_TRACKS shows the same
	 * icon in the active colour; ONE_TRACK shows the repeat-one icon in the active colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatModeView != null) {
			switch (repeatMode) {
				case OFF:
					repeatModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					repeatModeView.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeView.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatModeView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, persists it
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());

				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and starts playback at that index.
	 * Nothing is sent if the adapter has no item at the index or the service is not bound, though
	 * the local index still changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;

				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

				startService(intent);

				// Cleared so that updatePlaybackUi reads the new track's title from the service.
				trackTitleView = null;

				// If the service is not bound, the same play intent is used to bind, and
				// onServiceConnected will refresh the controls.
				if (!serviceBound) {
					bindRequested = true;

					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}
}
