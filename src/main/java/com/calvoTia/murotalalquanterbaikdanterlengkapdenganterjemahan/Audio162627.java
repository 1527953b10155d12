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

/**
 * The activity is its own click listener for the control bar and passes itself three times to the
 * PlaylistAdapter constructor, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu.
 */
public class Audio162627 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	
	// Activity parameters
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sAutoStart = true;

	/**
	 * Theme id, -1 until onCreate reads it; after that it only feeds ThemeHelper.getThemeName for
	 * the fallback share text.
	 */
	int appColorTheme = -1;
	
	// Request code of a pending ringtone operation, -1 if none
	private int pendingRequestCode = -1;

	// Playlist position of a pending ringtone operation, -1 if none
	private int pendingRingtoneType = -1;

	// Saved state variables
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and put back on the title in onCreate, and the Stopped and now-playing handlers
	 * compare it with the no_track string before clearing the title.
	 */
	private String statusText;
	
	// Member variables
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog: captured in onSaveInstanceState while the dialog
	 * shows, reapplied in onPrepareDialog, and reset to 0 each time a new info dialog is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * URL of the last live stream whose info request ended with TrackMetadata.empty();
     * isDifferentFromLastHtml then skips fetching again for that same URL.
     */
    volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched behind progress dialog 3; non-null only between the request
	 * and showTrackInfoDialogDeferred or a cancel. It is saved as a parcelable, and onCreate
	 * treats a restored value like an open info dialog when choosing the playlist max age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfoDialogDeferred.
	 */
	TrackInfoTask trackInfoTask;

	private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick series of mode changes updates the same toast's text instead of
     * queuing several.
     */
    private Toast toast = null;
	/**
	 * Icon tints, both replaced by applyThemeColors; defaultIconColor tints the transport buttons
	 * and times, and activeIconColor is derived from it and tints the shuffle and repeat
	 * indicators in their resting state.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int activeIconColor = 0xdfffffff;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStart checks both so a pending bind is not repeated, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Set only through cacheConnection; each caller checks for null and, for download and delete,
	 * falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheHandle cacheCallback;
	/**
	 * Background reconciliation task, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset from it.
	 */
	private View trackInfoView;

	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Chooses between the playlist manager route (load, expand, save, and refresh on restart) and
	 * a playlist built once from resource arrays.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next service connection or refreshPlaylistView call starts track 0 and then
	 * clears it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Keeps the refresh menu item in onCreateOptionsMenu; set for expandable playlists and carried
	 * in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found; saved in the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Null when the menu is not built yet or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	// UI controls
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;


	/**
	 * Each blink tick shows the time view when this is true and hides it when false, then flips
	 * it; starting from false, the first tick hides the time and the second shows it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinks the current time while playback of this playlist is paused; started on Paused, on
	 * connecting to a paused service and after a playlist load while paused, and stopped on
	 * Playing, Stopped, Preparing and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Posts dialog work from fetch callbacks back to the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display when onCreate ran, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Runnable to update the progress indicator every second
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the seek bar and the elapsed time once a second; a position of -1 shows
			// "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// It reschedules itself only while the service reports playing, so it stops by
					// itself after a pause or stop; updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Listen for connections to the audio service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused on this playlist resumes the pause blink when the activity
			// reconnects.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Start blinking the progress indicator
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Make sure our playlist and the audio service playlist match
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: an empty service takes this playlist, a matching service
				// playlist replaces the local one so the activity, the adapter and the service
				// share one object, and a different service playlist is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// No playlist in the audio service, so use ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance lets the list show the service's current
					// position and playback state.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh plays the first track once the service is available, then is
				// cleared so it happens once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Listen for connections to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the audio service; loading the cache file is requested as
			// soon as the connection arrives.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestLoad("Audio162627_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The callback handle is dropped along with the connection.
			cacheCallback = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio162627_activity_title);

		// Show the music controls toolbar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout, so later lookups such
			// as R.id.music_controls in onToolbarSwatchReady find it only if that layout's root
			// carries the id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get UI references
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
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the playlist' recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes do not make the
		// RecyclerView re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the current theme values
		if (appColorTheme == -1) {
			// Read once; a value already set before onCreate is kept.
			appColorTheme = ThemeHelper.getThemeId(this);
		}
		
		// Initialize data
		boolean showingTrackInfoTasks = false;
		// Restores the fields written by onSaveInstanceState; each key here must match the one
		// used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in flight or the info dialog was open; it forces a playlist
			// max age of 0 below.
			showingTrackInfoTasks = (pendingTrackInfoItem != null? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title text shows again before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load or refresh the playlist
		refreshPending = false;
		// A load or expand already running, as after a rotation, is not started twice; its result
		// is handled by the playlist receiver registered in onStart.
		if (!Audio162627_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist hasn't been loaded, do it now
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio162627_track_types, R.array.Audio162627_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds: 0 while track info is involved, otherwise 86400000,
				// which is 24 hours. The value goes to the playlist manager as MAX_AGE_MILLISECS.
				long maxAge = (showingTrackInfo || showingTrackInfoTasks? 0 : 86400000);
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from the files, titles, descriptions and
				// types arrays with the stored shuffle and repeat modes, and shown at once with no
				// service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162627/playlist_593566_417767_162627";
				expander = expander.fromResources(this,
						R.array.Audio162627_track_files, R.array.Audio162627_track_titles,
						R.array.Audio162627_track_descriptions, R.array.Audio162627_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Playlist has already been loaded
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is recomputed; after recreation it came
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio162627_track_types, R.array.Audio162627_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand still running keeps the refresh animation going.
			if (Audio162627_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Cache the default display
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors read icon colors from the toolbar theme; onToolbarSwatchReady
		// calls it again later with a real color.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162627_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		// Passes "material" to the shared static ParentChecker.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code requestWriteSettingsPermission uses to open the system
		// write-settings page; the result code is ignored and the permission is checked directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Once settings may be written, the saved request resumes at the storage
				// permission step; if the user did not grant it, the pending request is dropped.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					ensureRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play passes this playlist to the service on every press, before the play
					// intent is sent.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The track index is the playlist's current index, or 0 without a playlist;
					// PLAYER_TYPE is sent as 0 here as in onStart.
					Intent startIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
							(playlist != null? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
							0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local selection moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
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
			}
		}
	}

	// Handle resource selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// onCreateContextMenu adds each entry with the playlist position as its item id, so the id
		// is a row index and the group id names the action.
		int position = item.getItemId();
		// An id of -1 is not handled here and goes to the superclass.
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
			case 1:
				// Set ringtone
				if (showRingtoneMenu) {
					// Groups 1, 2 and 3 share one flow: with write-settings access the storage
					// permission step runs now, otherwise the user is first sent to grant
					// write-settings and onActivityResult continues from there. The group number
					// doubles as the permission request code.
					if (canWriteSettings()) {
						ensureRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
			break;
			case 2:
				// Set notification sound
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						ensureRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
			break;
			case 3:
				// Set alarm sound
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						ensureRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
			break;
			case 4:
				// Share
				if (showShareMenu) {
					Intent shareIntent = null;
					// Each failure shows a toast and leaves shareIntent null, so nothing is
					// started.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns "" for an item with neither title nor
							// URL; the theme name then fills the listening_to text.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ThemeHelper.getThemeName(this, appColorTheme));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			break;
			case 6:
				// Get track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// showDialog(3) shows the progress dialog, and onPrepareDialog for dialog
						// 3 starts the fetch for pendingTrackInfoItem.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			break;
			case 11:
				// Play immediately
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded; for any other item the choice
					// does nothing.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Groups 11 and 12 differ only in the last argument of download and in the
						// AUTOPLAY extra of the fallback intent: true for group 11, false for
						// group 12.
						if (cacheService != null) {
							// Need to download the file; AudioCacheService handles this
							cacheService.download(audioItem.url, false, true);
						} else {
							// AudioCacheService not available, start the service
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// Need to download the file; AudioCacheService handles this
							cacheService.download(audioItem.url, false, false);
						} else {
							// AudioCacheService not available, start the service
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs a bound cache service; there is no intent fallback.
						cacheService.cancelDownload(audioItem.url);
					}
				}
			break;
			case 14:
				// Groups 14 and 15 both go through playTrack.
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			break;
			case 15:
			  // Download or play
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			break;
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; other rows are ignored.
					boolean wasPlaying = isPlayingCurrentPlaylist();
					if (wasPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(startIntent);
					}
				}
			break;
			case 17:
			  	// Stop
				if (audioService != null && playlist != null) {
					boolean wasPlaying = isPlayingCurrentPlaylist();
					if (wasPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(startIntent);
					}
				}
			break;
			case 18:
			  	// Restart
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean wasPlaying = isPlayingCurrentPlaylist();
					// For the current, playing track the service seeks to 0; for any track, a
					// bound cache service resets its saved progress to 0.
					if (wasPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					// The list is redrawn only when something was reset, so the rows show the new
					// progress.
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;
			case 19:
				// Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String url = audioItem.url;
						// Deletion works with or without a bound cache service; without one, a
						// DELETE intent starts the service with the URL.
						if (cacheService != null) {
							cacheService.deleteItem(url);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", url);
							startService(intent);
						}
					}
				}
			break;
			default:
				handled = false;
				break;
			}
		}
		// Unhandled groups and ids go to the superclass.
		return (handled || super.onContextItemSelected(item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 is the busy indicator while it is fetched; as
		// managed dialogs they are created once until removed and refreshed in onPrepareDialog
		// each time they are shown.
		switch (id) {
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The view is kept in trackInfoView because onPrepareDialog fills it later, not here.
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Clearing showingTrackInfo on OK or cancel keeps onSaveInstanceState
							// from restoring a closed dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			// Busy while getting the track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			// The dialog is indeterminate because the fetch reports no progress.
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the busy dialog cancels the fetch and removes the dialog so the
					// next request builds a new one; with no task running, cancel changes nothing
					// here.
					if (trackInfoTask != null) {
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
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced onto the action bar with the share icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; an animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base activity's overload gets the inflater and the menu along with false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the fetch so its callback cannot post a dialog after destruction, and stops the
		// blink timer.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	// Handle menu item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position and playback state are saved before the expand replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();  // Does not wait for completion
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			// Build intent
			String text = "";
			// Prefers what the service is playing; the no_track placeholder is never shared as a
			// title.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				// Remote items add their URL; for example a title T and URL U give listening_to
				// with T, then a space, then U.
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a track in the service, the playlist's current item goes through
				// buildNowPlayingText.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Empty text falls back to listening_to with the theme name, so the shared text is not
			// empty.
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, appColorTheme));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			// These two return handled as false, so the superclass also receives them after the
			// mode has changed.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// Save playback state
		super.onPause();
		// The list position and playback state are saved on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	// Handle dialog requests
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that will fill
    	// them.
    	if (id == 2) {
    		// The content depends on the current track
    		if (showingTrackInfo && trackInfoView != null) {
    			// A missing title shows track_has_no_title instead of an empty line.
    			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					textView.setText(trackInfoTitle);
    				} else {
    					textView.setText(getString(R.string.track_has_no_title));
    				}
    			}

    			// Artist
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View rule = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			// Each section (artist, album, year, stream statistics, description) follows the
    			// same rule: heading, rule line and text show only when the field is non-empty,
    			// and all three are hidden otherwise. setTrackInfo leaves artist, album and year
    			// empty, so those three stay hidden after a fetch.
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    			// Album
    			heading = trackInfoView.findViewById(R.id.album_heading);
    			rule = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    			// Year
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			rule = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    			// Shoutcast heading
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			rule = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    			// Description
    			heading = trackInfoView.findViewById(R.id.description_heading);
    			rule = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			// The description section also restores the saved scroll offset.
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					final ScrollView scrollView =
    						(ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					// The scroll is posted so it runs after the dialog has been laid out with
    					// the new text.
    					if (scrollView != null) {
    						scrollView.post(new Runnable() {
    						    @Override
    						    public void run() {
    						    	scrollView.scrollTo(0, trackInfoScrollY);
    						    }
    						});
    					}
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (rule != null) {
    					rule.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
    		// Copied to a final local for the callbacks, since the field is cleared when the
    		// dialog is shown.
    		final AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
    			// Live streams fetch stream metadata unless their URL last gave empty metadata, in
    			// which case the dialog opens directly with empty metadata; other items go through
    			// an asset or a remote task.
    			if (item.type.isLiveStream()) {
    				// Fetch Shoutcast metadata
    				if (isDifferentFromLastHtml(item.url)) {
    					pendingTrackInfoItem = item;
    					final MetadataFetchTask.DownloadListener handle =
    							new MetadataFetchTask.DownloadListener() {
    						@Override
    						public void onMetadataLoaded(TrackMetadata metadata) {
    							showTrackInfoDialogDeferred(item, metadata);
    						}
    					};
    					// Its listener shows the dialog through showTrackInfoDialogDeferred, which
    					// posts to the handler.
    					MetadataFetchTask fetchTask = new MetadataFetchTask(handle);
    					trackInfoTask = fetchTask;
    					fetchTask.execute(new String[]{item.url});
    				} else {
    					// Show the regular track info
    					showTrackInfoDialogDeferred(item, TrackMetadata.empty());
    				}
    			} else {
    				// Fetch the metadata and show it in a dialog
    				pendingTrackInfoItem = item;
    				// The listener shows the dialog from the item's own title and description.
    				final TrackInfoListener handle =
    						new TrackInfoListener() {
    					@Override
    					public void onTrackInfo(TrackInfo info) {
    						// The file's tags are not shown: the dialog gets no stream metadata.
    						showTrackInfoDialogDeferred(item, TrackMetadata.empty());
    					}
    				};
    				// The asset is opened here, before the task starts, and only its descriptor is
    				// passed to the task.
    				if (item.isAsset()) {
    					AssetMetadataTask assetTask = new AssetMetadataTask(handle);
    					trackInfoTask = assetTask;
    					try {
    						// We need the asset descriptor
    						String assetName = item.url;
    						String folder = playlist != null ? playlist.folder : null;
    						// With a folder, the asset path is joined with a slash: folder "a" and
    						// url "b.mp3" open "a/b.mp3"; a null or empty folder opens the url as
    						// it is.
    						if (folder != null && !"".equals(folder)) {
    							// The asset is not at the root level, form the pathname
    							assetName = folder + "/" + assetName;
    						}
    						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
    					} catch (IOException e) {
    						// A missing asset drops the request and closes the busy dialog without
    						// showing any info.
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;
    						// Removal is posted so it runs after onPrepareDialog returns, not
    						// while the dialog is still being prepared.
    						if (handler != null) {
    							handler.post(new Runnable() {
    								@Override
    								public void run() {
    									removeDialog(3);
    								}
    							});
    						}
    					}
    				} else {
    					RemoteMetadataTask remoteTask = new RemoteMetadataTask(handle);
    					trackInfoTask = remoteTask;
    					remoteTask.execute(new String[]{item.url});
    				}
    			}
    		} else if (handler != null) {
    			// Dialog 3 prepared with no pending item is closed right away.
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(3);
    				}
    			});
    		}
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the radio buttons in the Shuffle menu
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the radio item in the shuffle submenu that matches the stored mode.
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				// Same for repeat; any other value checks the OFF item.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle request results
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request codes are context menu groups 1, 2 and 3 passed through
		// ensureRingtonePermission; each maps to a RingtoneManager type, and the playlist position
		// comes from pendingRingtoneType.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A denied or cancelled request starts nothing.
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after any result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// Prepare to come back
	@Override
	protected void onRestart() {
		// Refresh advertisements
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
		// SAVED status loads with the 24-hour max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio162627_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load the playlist but don't refresh it
				loadPlaylist(86400000L);
			}
		}
	}

	// Restore instance state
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
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Preserve activity state
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved only while a fetch is pending, and onCreate reads it back.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise
		// TrackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Bind the audio service and register the receivers
		super.onStart();
		// Play mode is read again at each start.
		playerMode = PodcastPreferences.getPlayMode(this);
		// Binding happens once per start; the connection may arrive later, and the flags keep a
		// second bind from being made in the meantime.
		if (!serviceBound && !bindRequested) {
			// Bind to the audio service
			bindRequested = true;
			// The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent playIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Add service action listeners
		if (audioServiceReceiver == null) {
			// The filter covers state, now-playing text, position, track and error actions. Each
			// filter is built only when its receiver is null, and onStop nulls the receivers, so
			// each start registers each receiver once.
			IntentFilter audioServiceIntentFilter =
					new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			// The default category is added to each filter.
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver  = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter =
					new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver  = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Add playlist action listeners
		if (playlistReceiver == null) {
			// Playlist manager results for this activity's playlist: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter playlistIntentFilter =
					new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver  = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Start the seekbar
		updateSeekBar();
	}

	// Release resources
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist, if it's expandable and not already saved
		if (playlistExpandable &&
				!Audio162627_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			savePlaylist();
		}

		// Clean up tasks and services
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet.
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

		// Clean up
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These are dropped so the next updateSeekBar and setTrackTitle look the views up again.
		trackTitleView = null;
		seekBar = null;

		// Remove the progress indicator from the ActionBar.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// -1 means no toolbar color; the icon colors are still applied from primaryColor.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			// Update the music control background color
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			// The music control bar takes the toolbar color.
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Set the icon colors
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	// Keeps the cache states consistent with the playlist and the audio service
	final class CacheSyncTask extends AsyncTask {
		/**
		 * CacheSyncTask reconciles cache entries with the playlist in the background and reports
		 * whether any entry changed; it reaches the outer activity's playlist, audio service and
		 * cache service through this field, which doInBackground dereferences without a check, so
		 * it must be set before execute.
		 */
		Audio162627 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Nothing is checked without a playlist and a cache service; the result is then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// needsDelete is true when caching is enabled; a downloaded flag survives only
				// when caching is enabled and the file exists.
				boolean needsDelete = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isCurrent tells whether the service plays this playlist; otherwise the
					// current item is AudioItem.empty(), which each row is compared against
					// instead.
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean sameTrack = item.matches(currentItem);
							// Only URLs the cache service knows are reconciled.
							if (activity.cacheService.contains(url)) {
								// Ensure the download state is consistent
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: with caching disabled, or with the file gone from disk,
								// a set downloaded flag is cleared.
								if (cacheItem.downloaded && !(needsDelete && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setDownloaded(url, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a QUEUED cacheable non-live item is sent
								// to download; otherwise a row left as PLAYING or STREAMING while
								// not the service's current track is reset to STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									// Queue the file for caching
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrent || !sameTrack)) {
									// Reset playing state
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and is left as it is otherwise.
							if (isCurrent && sameTrack) {
								// Restore the Playing, Streaming or Paused state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// Ensure the download state is consistent
							if (activity.cacheService.contains(url) &&
									activity.cacheService.getItem(url).downloaded &&
									!(needsDelete && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setDownloaded(url, false);
								updated = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any state changed.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only when the task finished uncancelled and changed something.
			if (!isCancelled() && updated.booleanValue()) {
				// Update the playlist
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position; groups 6, 1, 2, 3 and 4 are ones
		// onContextItemSelected switches on, and the position is the item id.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Create the context menu
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item, which also supplies the
				// header title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a device with a phone; notification, alarm and share do
			// not.
			if (showRingtoneMenu && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * Private methods
	 */

	// Construct the now playing text
	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "T", artist "A" and year "Y" give "T (A, Y)", followed by a space and the
		// URL when the item shows its URL. Without a title, only the URL is used. A non-empty
		// result is wrapped in listening_to.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The bracket holds only the non-empty parts, separated by commas.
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
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else {
				// Without a title the URL alone is used, whether or not the item is remote.
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		// Empty text stays empty so callers can choose their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Fill in the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The check is by identity with the empty() instance; any other metadata object is shown,
		// even one with empty fields.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title T with song title S gives T, two line separators, then S; an empty
			// song title leaves T alone.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, each from a format string.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied, so the dialog hides those sections; the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Show the track info dialog on the UI thread
	void showTrackInfoDialogDeferred(final AudioItem item, final TrackMetadata metadata) {
		// Callers are fetch callbacks; the task and pending item are cleared first so a later
		// cancel or save does not refer to the finished fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Everything below runs on the handler's thread: the busy dialog is removed, the
			// fields filled, the scroll reset to the top, and the info dialog shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that ended with empty metadata is remembered, so the next info
					// request for that URL shows the dialog without fetching.
					if (item.type.isLiveStream() && metadata == TrackMetadata.empty()) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	// Whether the cached file for a URL exists
	private boolean isCachedFileAvailable(String url) {
		// False without a cache service or with a null or empty URL; otherwise checks that the
		// file at the cache service's path for that URL exists.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	private boolean isDifferentFromLastHtml(String url) {
		// A null URL counts as not different, so it is never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Get the display name of a ringtone type
	private String getRingtoneTypeName(int type) {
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
			// Only the three RingtoneManager types are named; any other type throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Start the service that sets the item at a position as a ringtone
	private void startSetRingtone(int position, int type) {
		// Checks in order: external storage mounted, a playlist, an item at a valid position, not
		// a live stream, and for the ringtone type a device with a phone; each failure shows a
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder and the ringtone
						// type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
						// actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this is true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	// Check the permissions before setting a ringtone
	private void ensureRingtonePermission(final int requestCode, final int position) {
		// Stored before any dialog so the permission result or dialog callbacks can continue or
		// clear the request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		// Without storage permission the request goes to the system, with a rationale dialog first
		// when the platform says one should be shown; the answer arrives in
		// onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			// We must ask for permission, but first show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// OK requests the permission with pendingRequestCode; cancel or any
							// other button clears the pending request.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission without showing a rationale
								ActivityCompat.requestPermissions(Audio162627.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// The user has never been asked
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already granted
			switch (requestCode) {
			// With permission already held, the group code maps straight to a ringtone type, and
			// the request is cleared afterwards.
			case 1:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	// Ask the user to allow modifying the system settings
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		// The dialog explains the write-settings request; OK opens the system page for this
		// package.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings page open for this app.
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						// The result arrives in onActivityResult as request code 50.
						startActivityForResult(intent, 50);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	// Construct and show a confirmation dialog
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and switches on the button it is given; dismissing the
		// dialog any other way goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// Update the play/pause button visibility
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only for this playlist; exactly one of Play and Pause is visible, Pause
		// while playing.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Set the shuffle mode from a menu or the ShuffleModeIndicator
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Save the new mode in the playlist and audio service
		if (playlist != null) {
			// The local playlist is reshuffled each time SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;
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
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when it does not equal the
				// local one, so a shared playlist is not shuffled twice.
				if (playlist == null || !servicePlaylist.equals(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the mode in the preferences
		SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// The mode is stored by enum name, which getShuffleMode reads back with valueOf;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Give the user a hint
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// Update the shuffle indication during onCreate and when the user toggles shuffle
	// mode, either from a menu or by tapping the ShuffleModeIndicator.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SEQUENTIAL and any other value show the shuffle icon in activeIconColor; SHUFFLE
			// tints the current icon with defaultIconColor.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
			break;
			default:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// Update the repeat indication during onCreate and when the user toggles repeat
	// mode, either from a menu or by tapping the RepeatModeIndicator.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF shows the repeat icon in activeIconColor; ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the repeat icon, both ending up tinted with defaultIconColor.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Set the repeat mode from a menu or the RepeatModeIndicator
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// Save the new mode in the audio service and playlist
		if (audioService != null) {
			// Repeat mode goes to the service directly; the local playlist keeps its own copy.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		// Save the mode in the preferences
		SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Give the user a hint
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// Display a toast
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
	        // The toast is created once with empty text and reused for every message.
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(toastString);
	            toast.show();
	        }
		}
	}

	// Set the colors of toolbar icons depending on luminance
	private void applyThemeColors(int primaryColor) {
		// See if the dark icons option was selected
		if (primaryColor == -1) {
			// With -1 the default color is read from the toolbar theme attribute; a theme id of 0
			// means the attribute is missing and the current value stays.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			// A swatch color from onToolbarSwatchReady replaces the default.
			defaultIconColor = primaryColor;
		}

		// activeIconColor starts equal to the default and becomes the value
		// ThemeUtils.getInactiveColor derives from it when the toolbar theme is found.
		activeIconColor = defaultIconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					defaultIconColor);
		}

		// Set the initial color values
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Transport buttons and time labels use the default color; the shuffle and repeat
        // indicators use the active color.
        if (imageView != null) {
        	 imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	 imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
        	 imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
        	 imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
        	 imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	 imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(defaultIconColor);
        }
	}

	// Determine whether the phone supports a cellular network
	private boolean hasCellularPhone() {
		TelephonyManager telMgr =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having a phone; otherwise any phone type except
		// PHONE_TYPE_NONE does.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Load the playlist from storage
	private void loadPlaylist(long playlistMaxAge) {
		// The LOAD request names the playlist file and maximum age; the result arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call
		// expandPlaylist.
		final Intent playlistIntent =
				new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.LOAD",
				null, this, Audio162627_PlaylistManager.class);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162627_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				playlistMaxAge);
		startService(playlistIntent);
	}

	// Get the RepeatMode from the preferences, playlist or audio service
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (pref != null) {
			// The stored name wins, and without a stored value the default is OFF. Enum.valueOf
			// throws IllegalArgumentException for a name that matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf(
					pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks are reached only when no preferences object was
		// returned.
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
	
	// Get the ShuffleMode from the preferences, playlist or audio service
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (pref != null) {
			// Same order for shuffle, with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	// Refresh the playlist
	private void expandPlaylist() {
		final Intent playlistIntent =
			new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio162627_PlaylistManager.class);
		// This expander gets no resources; the built playlist is handed over through
		// setCurrentPlaylist, while the resource array ids travel as intent extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162627/playlist_593566_417767_162627";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio162627_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio162627_track_files);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio162627_track_titles);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio162627_track_descriptions);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio162627_track_types);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162627_playlist.json");
		// SAVE_AFTER_EXPANDING is set to true; the result arrives as PLAYLIST_EXPANDED, whose
		// handler stops the refresh animation started below.
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	// Save the playlist in storage
	private void savePlaylist() {
		final Intent playlistIntent =
				new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.action.SAVE", null, this,
				Audio162627_PlaylistManager.class);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162627_playlist.json");
		// The playlist passes through a static setter rather than the intent, so it must be set
		// before the SAVE intent is started.
		Audio162627_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Give the audio service the loaded playlist, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds the activity's current playlist, the position search is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.equals(playlist)) {
					// A service holding a playlist that matches neither the current nor the new
					// one is left alone entirely.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only when its item is the one the
					// service is playing; otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index outside the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied so the rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Make sure we're playing the desired playlist
	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist matches the local one.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// Start playing a track.  The Play button is separate.
	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even if nothing is played afterwards.
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, which must be a PlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		// Playback needs both an item at that position and a service reference.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Launch the audio service
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			// TRACK_INDEX tells the service which row to play.
			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the title view makes updateSeekBar set the title again from the service.
			trackTitleView = null;
			// When serviceBound is false, binding again lets onServiceConnected refresh the
			// controls; otherwise they update now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Save the list position and playback state in the preferences
	private void savePlaybackState() {
		// Save the item that's currently visible at the top of the playlist
		if (layoutManager != null) {
			// The first fully visible row is stored as listIndex; -1, when no row is fully
			// visible, becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			// getPreferences is private to this activity, unlike the shared mode preferences.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Show the current playlist in the list
	private void refreshPlaylistView() {
		// Update the UI
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist.
			if (recyclerView.getAdapter() == null) {
				// Create a new adapter for the RecyclerView
				RecyclerView.Adapter adapter =
						new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio162627);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll the playlist to the item that was at the top
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				// Restores listIndex written by savePlaybackState; 0 when nothing was saved.
				int pos = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}

			// Start playing if we were waiting
			if (refreshPending && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// A pending refresh plays track 0 when the service is stopped, or when it is paused
				// on another list.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				// The pending flag is cleared whether or not a track started.
				refreshPending = false;
			}
		}
	}

	// Start the refresh action animation
	private void startRefreshAnimation() {
		// With the refresh item present, expanding its action view shows the progress; otherwise
		// the request waits in progressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Start animating the progress indicator when it's created
			progressWhenReady = true;
		}
	}

	// Stop the refresh action animation
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared even when no item was collapsed.
		progressWhenReady = false;
	}

	// Set the initial state of the SeekBar and start the updater if it's playing
	private void updateSeekBar() {
		// The seek bar is looked up on every call since onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service plays this playlist; the times, title and
			// buttons are then left as they were.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the duration in the same units as getPosition; -1 values show
					// "0:00".
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						// Seek to the new position if the user changed it
						if (fromUser && audioService != null) {
							// Dragging seeks only when this playlist is playing, but the time
							// label follows the thumb either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				// Play and Pause are switched to match the service.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Set the current time on the left of the seek bar
	private void setCurrentTimeText(String currentTime) {
		// Looked up lazily and cached; onStop does not clear this view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	// Set the total time on the right of the seek bar
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	// Display the current track title in the appropriate toolbar
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text survives into saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	 * Receivers
	 */

	// Processes ringtone creation results
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Processes playlist management results.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the RecyclerView adapter and AudioService
				boolean isSamePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				// isSamePlaylist, computed just above, compares against the playlist before it is
				// replaced; a service with no playlist counts as the same.
				Playlist.RepeatMode oldRepeatMode = Audio162627.this.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = Audio162627.this.getShuffleMode();
				// The manager hands the result over through a static getter; null leaves
				// everything as it was.
				Playlist loadedPlaylist = Audio162627_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The user's stored modes override those in the loaded file.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Done before the view refresh so the new playlist already carries the
					// service's position and state.
					syncServicePlaylist(playlist);

					// Update the RecyclerView with the new playlist
					refreshPlaylistView();

					// Update the indicator buttons
					updateShuffleIndicator(Audio162627.this.getShuffleMode());
					updateRepeatIndicator(Audio162627.this.getRepeatMode());

					// Save the playlist for next time
					savePlaylist();

					// Update the AudioService
					if (isSamePlaylist) {
						// Set again when the service held the previous playlist or none.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the buttons
					updateSeekBar();
					// A pause already in effect starts the blink again.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Start blinking the progress indicator
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create the playlist
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the RecyclerView adapter and AudioService
				boolean isSamePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				// Same swap as after loading, without saving and without the blink restart; the
				// refresh animation stops even if no playlist came back.
				Playlist.RepeatMode oldRepeatMode = Audio162627.this.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = Audio162627.this.getShuffleMode();
				Playlist loadedPlaylist = Audio162627_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					// Update the RecyclerView with the new playlist
					refreshPlaylistView();

					// Update the indicator buttons
					updateShuffleIndicator(Audio162627.this.getShuffleMode());
					updateRepeatIndicator(Audio162627.this.getRepeatMode());

					// Update the AudioService
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Remove the progress indicator from the ActionBar.
				stopRefreshAnimation();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162627.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
				// refresh animation.
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Remove the progress indicator from the ActionBar.
						stopRefreshAnimation();
					break;
					default:
						break;
					}
				}
			}
		}
	}

	// Processes audio cache service results
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	// Processes audio service results
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (!isPlayingCurrentPlaylist()) {
				// We're playing a different playlist, ignore this one
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String state =
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws if it is missing or
				// names no constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					// Leaving the paused state stops the blink and makes the time visible again,
					// since the blink may have left it hidden.
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							// Stop blinking the progress indicator
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
				break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused shows Play and blinks the time.
					if (blinkTimer != null) {
						// Start blinking the progress indicator
						blinkTimer.start();
					}
				break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							// Stop blinking the progress indicator
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// Stopped clears the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						// Clear the track title
						setTrackTitle("");
					}
				break;
				case Preparing:
					// Update the track title
					if (audioService != null) {
						// Preparing shows the new title, shows Pause and resets the progress to 0.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							// Stop blinking the progress indicator
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// Reset the progress indicators
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				break;
				default:
					break;
				}

				// Update the UI so that the wait indicator will show or go away
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The rows are redrawn after every state change so their indicators follow.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int seekPosition =
						intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the track title
				String nowPlayingText = null;
				String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track.
				if (text == null || text.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					nowPlayingText = text;
					// While stopped, a real title is cleared instead of shown.
					if (audioService != null && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						// Clear the track title
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				// Errors with a message replace the title.
				String errorString =
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (errorString != null) {
					// Show an appropriate message
					setTrackTitle(errorString);
				}
			}
		}
	}
}
