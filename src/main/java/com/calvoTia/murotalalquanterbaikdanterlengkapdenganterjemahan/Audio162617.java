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
 * This activity makes it possible for the user to play audio resources such as
 * podcasts or streaming Internet audio. Playback is done by
 * {@link AudioService}; remote tracks can be cached through
 * {@link AudioCacheService}.
 */
public class Audio162617 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so they can change without
		// touching this code.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Theme id, where -1 means not yet resolved; onCreate fills it once from
	 * ThemeHelper.getThemeId, and both share actions pass it to ThemeHelper.getThemeName for the
	 * fallback text when no track text is available.
	 */
	int themeColor = -1;
	/**
	 * Set only in onToolbarSwatchReady when a swatch arrives (anything but -1), and then painted
	 * as the background of the music controls.
	 */
	private int toolbarColor;

	// Top-level data

	/**
	 * Currently loaded playlist.
	 */
	private Playlist playlist;

	/**
	 * The service that plays audio.
	 */
	private AudioService audioService;

	/**
	 * The service that temporarily caches remote audio.
	 */
	private AudioCacheService cacheService;

	/**
	 * Current cache handle for the status of cached items.
	 */
	private CacheHandle cacheHandle;

	/**
	 * Both receivers are created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so a non-null value means the receiver is currently registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Last text put in the track title; setTrackTitle stores it even when the view is missing. It
	 * is saved in the bundle and restored in onCreate, and the Stopped branch of
	 * AudioServiceReceiver compares it with the no_track string before clearing the title.
	 */
	private String statusText;

	/**
	 * True if the cache service is bound.
	 */
	private boolean cacheBound;

	// Intent codes
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, records a sound request that waits for a permission; -1 in
	 * either means none. Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same
	 * numbers as the context-menu groups, and both values are kept in the saved bundle while the
	 * user is on the settings screen or the permission prompt.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in every onStart by PodcastPreferences.getPlayMode; STREAM is only the value before
	 * the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Dialog IDs
	private static final int METADATA_DIALOG_ID = 2;
	/**
	 * Ids of the managed dialogs: METADATA shows track information and PROGRESS is the spinner
	 * shown while that information is fetched. Both go through showDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * The view references below are looked up lazily with findViewById and null-checked on each
	 * use; onStop drops titleView and seekBar so they are found again after a restart.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * One Toast is kept and reused by showToast, so a quick series of mode toggles updates the
	 * text of that same toast.
	 */
	private Toast toast = null;

	// Activity state
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tints for the controls; both start as the same translucent white until applyToolbarColors
	 * derives them from the theme or the toolbar swatch. activeColor marks the playback buttons,
	 * the texts and a shuffle or repeat mode that is on; inactiveColor marks an indicator whose
	 * mode is off.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBindRequested is set whenever bindService is called, so onStart and playTrack don't
	 * bind a second time before the connection arrives, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * startProgressWhenReady remembers a request to show the refresh spinner made before the
	 * options menu existed, and onCreateOptionsMenu then expands the refresh item.
	 * needRefreshAction decides whether the menu keeps the refresh item at all; it is true for an
	 * expandable playlist.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Configuration
	private boolean playlistExpandable;

	// Context menu configuration
	private boolean ringtoneEnabled = true;
	/**
	 * Switches for the per-track context-menu entries; each is checked both when the menu is built
	 * and when its entry is chosen. shareActionEnabled instead controls the share action in the
	 * toolbar menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Track info dialog
	AudioItem pendingTrackInfoItem;
	/**
	 * State of the track-information dialog: pendingTrackInfoItem is non-null while its metadata
	 * is being fetched, showingTrackInfo while the dialog is open, and the trackInfo strings are
	 * the texts it shows. All of them go into the saved bundle so the dialog can be rebuilt with
	 * the same content and scroll offset after recreation. trackInfoTask is the running fetch,
	 * cancelled from the progress dialog or in onDestroy.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	/**
	 * URL of the last live stream whose metadata fetch gave no result; isNewHtml returns false for
	 * it, so a second request for that stream opens the dialog at once with empty metadata instead
	 * of fetching again. Kept across recreation in the bundle.
	 */
	volatile String lastBadHtml;
	private boolean blinkOn = false;
	/**
	 * Each tick flips the current-time text between visible and invisible, which makes it blink.
	 * It starts when this playlist is paused, and every stop is followed by making the view
	 * visible again so the time never stays hidden.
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
	 * Shows exactly one of the play and pause buttons. The flag is forced to false unless the
	 * service plays this activity's playlist, so playback of another playlist shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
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

	/**
	 * Created with the activity on the main thread, so runnables posted to it from background task
	 * callbacks run on the UI thread; showTrackInfo and onPrepareDialog use it for dialog changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only when the service reference is set, a local playlist exists and Playlist.matches
	 * accepts the service's playlist; most UI updates and all broadcast handling in
	 * AudioServiceReceiver depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162617_activity_title);
		// Inflates the music controls into the stub. With NO_ID as the inflated id the inflated
		// layout keeps its own id instead of taking the stub's; if nothing comes back the stub is
		// hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each control is optional, and a layout without it just skips the listener. All of them
		// route to onClick, which switches on the view id.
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The RecyclerView is required: it is used without a null check here and in playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance; -1 is the unset marker.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeId(this);
		}

		// Becomes true when the dialog was open or a metadata fetch was under way at save time,
		// and decides the maximum age passed to loadPlaylistFile below.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Get saved state
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// These bundle keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			restoredShowingTrackInfo = showingTrackInfo;
			if (pendingTrackInfoItem != null) {
				restoredShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Puts the last status text back in the title before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
			this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		
		// Cleared so that neither onServiceConnected nor refreshPlaylistView starts track 0 on its
		// own; only a true value makes them call playTrack(0).
		this.needsPlaylistRefresh = false;
		// If the playlist manager is not already loading, decide how to get the playlist: an
		// expandable one is requested from the manager and arrives later as a broadcast, a fixed
		// one is built here at once from the four string arrays. If a load is already running, for
		// instance after recreation, no new request is made.
		if (!Audio162617_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio162617_track_types,
					R.array.Audio162617_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				if (this.showingTrackInfo || restoredShowingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					// 86400000 ms is 24 hours, the same age onRestart passes; 0 is passed instead
					// when the track-info dialog was showing or being prepared.
					maxAgeMillis = 86400000;
				}
				loadPlaylistFile(maxAgeMillis);
			} else {
				// Create playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same playlist id string as expandPlaylist uses.
				builder.id = "Audio162617/playlist_593566_417767_162617";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio162617_track_files,
						R.array.Audio162617_track_titles,
						R.array.Audio162617_track_descriptions,
						R.array.Audio162617_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so a rebuilt playlist starts
				// in the user's last modes.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				this.playlist = expander.build();
				// Creates the adapter for the new playlist and scrolls to the saved row.
				refreshPlaylistView();
			}
		} else {
			// Only on a fresh start are these recomputed; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio162617_track_types,
						R.array.Audio162617_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// While an expansion runs, show the refresh spinner; if the menu isn't built yet the
			// request is deferred through startProgressWhenReady.
			if (Audio162617_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// This sets the volume control buttons on the device to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the primary color of the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = this.getString(R.string.Audio162617_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-casing the prefix gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private int displayRotation = -1;

	/**
	 * Records the request, then asks for the storage permission or, when it is already granted,
	 * performs it right away. When asking, the code 1, 2 or 3 is passed to requestPermissions so
	 * onRequestPermissionsResult knows which sound type to set. If a rationale is due, a confirm
	 * dialog comes first and only OK leads to the request; Cancel or back clears the pending
	 * values.
	 */
	private void requestStorageAccess(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// pendingRequestCode still holds the code stored above, since
								// nothing clears it until the user answers.
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission.
									ActivityCompat
											.requestPermissions(
													Audio162617.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								default:
									// Dismiss.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Access granted.
			switch (requestCode) {
			// Same codes as the context-menu groups: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing.
			case 1:
				sendAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				sendAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				sendAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The request is done, so the pending slot is freed for the next one.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a confirm dialog and on OK opens the system screen where the user lets this app modify
	 * system settings. The request and track stay pending so onActivityResult, on request code 50,
	 * can continue with requestStorageAccess once the permission is present.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission.
							Intent settingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens that screen for this app's own package.
							settingsIntent.setData(Uri
									.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
							startActivityForResult(settingsIntent, 50);
							break;
						default:
							// Dismiss.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Handles the answers to the storage requests made with codes 1 to 3. Only the first grant
	 * result is checked, since one permission was asked for; an empty result array counts as
	 * denied. The pending values are cleared in every case, also for codes passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				sendAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				sendAsSound(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				sendAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettings. resultCode is not consulted: the permission
		// is read again with canWriteSettings, and the saved request resumes only when both
		// pending values are set; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					requestStorageAccess(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Below API level 23 (Build.VERSION_CODES.M) there is no runtime check for writing system
		// settings, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by which (BUTTON_POSITIVE for OK);
	 * dismissing with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this).setMessage(
				message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Works out the tint pair and applies it. A color of -1 means the primary color of the toolbar
	 * theme; if that theme attribute is missing (id 0) the previous activeColor stays.
	 * inactiveColor is derived from activeColor by ThemeUtils for the same theme, or equals it
	 * without one. Shuffle and repeat get inactiveColor here, and their update methods recolor
	 * them when a mode is on.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemedContext(this, themeResId));
			}
		} else {
			this.activeColor = color;
		}
		
		this.inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils
					.getThemedContext(this, themeResId), this.activeColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.activeColor);
		}

		TextView time = (TextView) this.findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.activeColor);
		}

		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView) this.findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(this.activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, leaving the controls' background as it is; the text color is applied
		// either way, and a -1 text color falls back to the theme color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	// Modes

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Applies the mode to the local playlist, reshuffling it for SHUFFLE. The parameter toast
		// hides the field of the same name; showToast still uses the field.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		// The service may hold this same playlist object or a separate one. It is reshuffled only
		// when hasSameOrder does not accept the local playlist, so when the two already agree the
		// service keeps the order just produced above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = true;
				if (this.playlist != null) {
					if (servicePlaylist.hasSameOrder(this.playlist)) {
						shuffleNeeded = false;
					}
				}
				if (shuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// Modes are stored by enum name in the same preferences file that getShuffleMode and
		// getRepeatMode read; commit writes synchronously, so the next read already sees the new
		// mode.
		SharedPreferences settings = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// A null or empty text, as the options menu passes, changes the mode without a toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the repeat mode on the service through its setter, on the local playlist and in
	 * preferences under REPEAT_MODE; a null or empty toastText shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The Toast is created once with empty text and afterwards only relabelled and shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * With no TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE gives false,
	 * which hides the ringtone menu entry and makes sendAsSound refuse a ringtone.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(this.activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int toolbarTint = ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary);
				repeat.setColorFilter(toolbarTint);
				repeat.setColorFilter(this.activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(this.activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private String getNowPlayingText(AudioItem item) {
		// For example, title "T", artist "Ar", no album and year "Y" give "T (Ar, Y)". A remote
		// item then gets a space and its uri appended. An item with no title shows only its uri. A
		// null item yields an empty string, without the listening_to text.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				// Without an artist the album leads: title "T", album "Al" and year "Y" give "T
				// (Al, Y)"; a year alone gives "T (Y)"; with none of the three no parentheses are
				// added.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				String itemPath = item.url;
				if (itemPath != null && itemPath.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * setCurrentTime and setTotalTime look their view up only while the cached field is null, and
	 * do nothing in a layout without it.
	 */
	private void setCurrentTime(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is stored before the view is touched, so saved state keeps the latest title even
	 * without a view; titleView is found again after playTrack or onStop has cleared it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	// Set up seek bar

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second. It reschedules itself only while isPlaying is true,
			// so after a pause nothing more is posted until updateSeekBar starts it again; a
			// position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the seek bar in line with the service. The bar is found again on each call and
	 * disabled unless the service plays this playlist. With a track loaded it takes the service
	 * duration as maximum, the position as progress and the formatted times, and schedules
	 * progressUpdater while playback runs. The change listener is set anew on each call, and the
	 * play and pause buttons follow the service state.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);

					// After playTrack or onStop titleView is null, so this refreshes the title
					// from the service's now-playing text.
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						this.setCurrentTime(timeText);
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					// A duration of -1 shows 0:00 as total time.
					duration = this.audioService.getDuration();
					if (duration != -1) {
						String timeText = TimeFormatter.format(duration);
						this.setTotalTime(timeText);
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only drags by the user are acted on, so setProgress calls from
								// progressUpdater or broadcasts never seek. The time text follows
								// the thumb even while another playlist plays, but seekTo is sent
								// only for this one.
								if (fromUser && audioService != null) {
									boolean isPlayingThisPlaylist = isPlayingCurrentPlaylist();
									if (isPlayingThisPlaylist) {
										audioService.seekTo(progress);
									}
									String timeText = TimeFormatter
											.format(progress);
									setCurrentTime(timeText);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Returns false for a null URL and for the URL recorded as the last failed live stream, so
	 * that stream is not fetched again.
	 */
	private boolean isNewHtml(String html) {
		// Need to keep track of last bad html
		boolean newHtml = (html != null && !html.equals(this.lastBadHtml));

		return newHtml;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference. After storing it the seek
			// bar is synced and, if this playlist is paused, the current time starts blinking.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// A service with no playlist, or an empty one, takes the local playlist without
			// auto-play. If the service plays a matching playlist, the activity adopts the
			// service's instance and points the adapter at it, so row states and the current index
			// follow the object the service advances. A non-matching service playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A request to play this playlist from the start is carried out here once the
				// service is bound.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			// Indicators are drawn from the saved modes now that the service exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once the cache service is bound it is asked to load this activity's cache state
			// file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			cacheService.requestLoad("Audio162617_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache handle belonged to the service that went away, so it is dropped.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Mirrors audio service broadcasts into the controls. Every action is ignored unless the
	 * service plays this activity's playlist, so playback of another playlist never changes this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateName = intent
							.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
							0);

					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Preparing: show the new title and the pause button, stop blinking with the
					// time visible, and reset progress to 0:00 before the new track reports a
					// position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Audio162617.this.seekBar != null) {
							Audio162617.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Paused: show the play button and start blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (Audio162617.this.blinkTimer != null) {
							Audio162617.this.blinkTimer.start();
						}
						break;
					// Playing: updateSeekBar sets the duration and starts progressUpdater again.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped: reset progress, show play and end blinking. The title is cleared
					// unless it already shows no_track, so that message stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							Audio162617.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows show each track's playback state, so they are rebound after every state
					// change.
					RecyclerView.Adapter adapter = Audio162617.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (Audio162617.this.seekBar != null) {
						// A missing SEEK_POSITION extra counts as position 0.
						int position = intent
								.getIntExtra(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
										0);
						Audio162617.this.seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						Audio162617.this.setCurrentTime(timeText);
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track message; other text is replaced by an empty
					// title when the service is stopped and the title isn't already no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								// Clear status text, keeping message last
								// received in a broadcast
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					// The error text replaces the title; a broadcast without a message changes
					// nothing.
					if (errorMessage != null) {
						Audio162617.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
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
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Only the three RingtoneManager types that sendAsSound uses are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and the index is
	 * valid, that the track is not a live stream and, for a ringtone, that the device has
	 * telephony, with a long toast for the first failure. Only then is SetRingtoneService started
	 * with the track, the playlist folder and the RingtoneManager type; its outcome comes back as
	 * a broadcast to SetRingtoneReceiver.
	 */
	private void sendAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays the track at an adapter position. The local current index moves even when nothing can
	 * be played; playback needs both an adapter item and a service reference. The service gets the
	 * local playlist without auto-play and then a play intent carrying the index. titleView is
	 * cleared so the next updateSeekBar takes the title from the service, and the service is bound
	 * if no bind is active.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
						index);
				startService(intent);

				titleView = null;

				if (!serviceBound) {
					Audio162617.this.serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update seek bar from audio service
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);

			// Tracking
			String eventName = getEventName();
			String actionName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Without a valid index no entries are added; the info entry needs a track,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && hasPhoneHardware()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the local playlist to the service and starts the playlist's current
				// index, or index 0 without a playlist; without a service reference the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
							0);
					startService(intent);
					
					// Tracking
					String eventName = getEventName();
					String actionName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next move the service when it plays this playlist. Otherwise only
				// the local cursor moves and the rows are redrawn, so the next play starts from
				// the new index without playing now.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = Audio162617.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = Audio162617.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
				// preferences.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	// Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the toolbar menu. The share item is always shown with its icon when enabled, and
		// removed otherwise. The refresh item is kept and cached only when needRefreshAction is
		// set, and a spinner request made before the menu existed is replayed now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu opens, so
		// changes made with the control buttons show up here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here; false passes it on to the superclass. The shuffle
		// items return false even after acting, so the superclass also sees them, and the repeat
		// items return false when there is no playlist and nothing changed.
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			// Go to current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// Re-expand playlist
			savePreferences();
			// The scroll position is saved first, because refreshPlaylistView for the expanded
			// playlist scrolls to the stored row.
			expandPlaylist();
			
			// Tracking
			String eventName = getEventName();
			String actionName = getActivityTitleForAnalytics();
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		} else if (id == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.share) {
			// Share
			String nowPlaying = "";
			// Share text prefers the service: its now-playing text unless that is the no_track
			// message, plus a space and the URL for a remote track. Without a loaded service track
			// the local current item is formatted by getNowPlayingText, and with nothing at all
			// the text names the theme.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String description = this.audioService.getNowPlayingText();
				if (description != null && description.length() > 0
						&& !description.equals(this.getString(R.string.no_track))) {
					nowPlaying = this.getString(R.string.listening_to, description);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.url;
				}
			} else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				AudioItem playlistItem = this.playlist.getCurrentItem();
				nowPlaying = getNowPlayingText(playlistItem);
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, this.themeColor));
			}
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
		} else {
			result = false;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * For METADATA the dialog views are filled from the trackInfo fields; for PROGRESS the fetch
	 * for pendingTrackInfoItem is started, so each showDialog(PROGRESS_DIALOG_ID) starts a new
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == METADATA_DIALOG_ID) {
			// Each section (artist, album, year, status block, description) shows its heading,
			// divider and text only when its field is non-empty, and hides all three otherwise.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved offset is applied in a posted runnable, after the new text
							// is laid out, so the scroll view can reach it.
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
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams use MetadataFetchTask on the stream URL unless that URL failed last
				// time, in which case the dialog opens at once with empty metadata. Other tracks
				// use AssetMetadataTask for bundled assets and RemoteMetadataTask otherwise; each
				// result ends in showTrackInfo.
				if (item.type.isLiveStream()) {
					// Live stream
					if (this.isNewHtml(item.url)) {
						this.pendingTrackInfoItem = item; // Keep in case of
															// rotate
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata result) {
								showTrackInfo(item, result);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						TrackMetadata result = TrackMetadata.empty();
						this.showTrackInfo(item, result);
					}
				} else {
					this.pendingTrackInfoItem = item; // Keep in case of rotate
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.trackInfoTask = task;
						try {
							// Assets sit under the playlist folder when one is set: folder "audio"
							// and file "a.mp3" open "audio/a.mp3".
							String fileName = item.url;
							String audioFolder = Audio162617.this.playlist != null ? Audio162617.this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								final AudioItem failedItem = item;
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(failedItem,
												TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(
								callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch the spinner is closed, posted so the removal happens after
				// this callback returns.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Accepts a fetch result from any thread. The fetch state is cleared at once, and the dialog
	 * work is posted to the UI handler: the progress dialog is removed, the text fields are
	 * rebuilt and the metadata dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio162617.this.removeDialog(PROGRESS_DIALOG_ID);
					// With real metadata the title gets the stream's song title after a blank
					// line, and the status block lists online state, current and unique listeners,
					// peak, maximum and bitrate, one per line. A null or empty result leaves only
					// the item title and no status block.
					if (result != null
							&& result != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String statusText = "";
						if (result.online != 0) {
							statusText = Audio162617.this
									.getString(R.string.metadata_status_online);
						} else {
							statusText = Audio162617.this
									.getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = statusText
								+ newLine
								+ Audio162617.this.getString(
										R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ newLine
								+ Audio162617.this.getString(
										R.string.metadata_peak_listeners,
										result.peakListeners)
								+ newLine
								+ Audio162617.this.getString(
										R.string.metadata_max_listeners,
										result.maxListeners)
								+ newLine
								+ Audio162617.this.getString(
										R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Neither path fills artist, album or year, so their sections stay hidden; the
					// description comes from the playlist item, and the scroll offset is reset for
					// the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Audio162617.this.showingTrackInfo = true;
					Audio162617.this.showDialog(METADATA_DIALOG_ID);
					// A live stream that produced no metadata is remembered, so the next request
					// for the same URL skips the fetch.
					if (isNewHtml(item.url) && item.type.isLiveStream()
							&& (result == null || result == TrackMetadata.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * METADATA inflates trackInfoView and keeps it in the field read by onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both mark the dialog closed. PROGRESS is an indeterminate
	 * spinner whose cancel stops a running fetch and removes the dialog, so the next showDialog
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case METADATA_DIALOG_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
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
		case PROGRESS_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this
					.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The item id is the track index and the group id the action, as set up in
	 * onCreateContextMenu; id -1 and unknown groups go to the superclass. Groups 1 to 3 first make
	 * sure the app may write system settings, then pass through the storage permission before
	 * sendAsSound runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAccess(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAccess(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAccess(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// Share sends the row's formatted text, falling back to the theme name when the row
			// has none.
			case 4:
				// Share
				if (this.shareEnabled) {
					Intent intent = null;
					String nowPlaying = "";
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(
										R.string.listening_to, ThemeHelper
												.getThemeName(this, this.themeColor));
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Track info only stores the item and shows the spinner; onPrepareDialog then starts
			// the fetch.
			case 6: {
				// Track Info
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(PROGRESS_DIALOG_ID);
					}
				}
			}
				break;
			// Group 11 downloads and then plays, group 12 downloads only; both need a cacheable
			// track that is not a live stream. With a bound cache service the call goes straight
			// to it, otherwise a DOWNLOAD intent with the URI and the AUTOPLAY flag starts
			// AudioCacheService.
			case 11:
				// Download and play
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
									true);
							this.startService(intent);
						}
						String eventName = getEventName();
						String actionName = getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download only
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
									false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service.
			case 13:
				// Cancel download
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Play now and resume both call playTrack with the row index.
			case 14: {
				// Play Now
				this.playTrack(index);
				
				// Tracking
				String eventName = getEventName();
				String actionName = getActivityTitleForAnalytics();
			}
				break;
			case 15: {
				// Resume Playback
				this.playTrack(index);
				
				// Tracking
				String eventName = getEventName();
				String actionName = getActivityTitleForAnalytics();
			}
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service plays; other rows are ignored.
			case 16:
				// Pause
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService
							.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			// Reset seeks to 0 when the row is the current track being played, and clears the
			// stored cache progress whenever the cache service is bound. Rows are redrawn only
			// when something was reset.
			case 18:
				// Reset progress
				if (this.audioService != null && this.playlist != null) {
					boolean resetProgress;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getUri(index), 0);
						}
						resetProgress = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(
								this.playlist.getUri(index), 0);
						resetProgress = true;
					} else {
						resetProgress = false;
					}

					if (resetProgress) {
						RecyclerView.Adapter adapter = Audio162617.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service, or as a DELETE intent to AudioCacheService
			// when it isn't bound.
			case 19:
				// Delete item
				if (this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(index);
					if (deleteItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(deleteItem.url);
						} else {
							Intent intent = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									deleteItem.url);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Reads the player type and binds the audio service once, marking the bind as requested so a
	 * later onStart or playTrack won't bind again before the connection arrives. Then the three
	 * receivers are registered if not yet, and the seek bar is synced, which leaves it disabled
	 * until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !Audio162617.this.serviceBindRequested) {
			Audio162617.this.serviceBindRequested = true;
			Intent intent = new Intent(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerAppReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerAppReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerAppReceiver(this.playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced: manager status EXPANDED triggers a new
		// expansion, SAVED a load of the saved file with the 24-hour age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio162617_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
	 * only while the dialog is open; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);	
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
		outState.putInt("PendingRequestCode", this.pendingRequestCode);
		outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the scroll position, playback state and current index each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainingInstance = false;
	}

	/**
	 * Undoes what onStart set up, after saving an expandable playlist unless the manager is
	 * already saving one.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and not already being saved
		if (this.playlistExpandable) {
			if (!Audio162617_PlaylistManager
					.isSaving(this)) {
				savePlaylistFile();
			}
		}

		// A running cache sync is cancelled so it does not update the list after the activity
		// stops.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds also when a bind was only requested, since bindService was called then; both
		// flags are reset so the next onStart binds again.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so they are found again on the next start, and the refresh
		// spinner is collapsed.
		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops what could still call back, the metadata task and the blink timer, then drops the
		// service reference.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}

		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Reconciles cache entries on a background thread; cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean retainingInstance;

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, keeping
	 * the position of the track being played.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds the local playlist object, position and state live
				// in that object and only the hand-over below is needed. A service playlist that
				// doesn't match the new one is left untouched and the method returns.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Update position
					int position = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only while it still points at the item
					// being played. Otherwise the current item is looked up in the new list, first
					// as an item and then by URL. Example: the service plays URL u, its list's
					// index is stale and the new list holds u at 4, so index 4 is set; -1 leaves
					// the new list's index unchanged.
					if (position == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(position),
							this.audioService.getCurrentItem())) {
						AudioItem currentAudioItem = this.audioService
								.getCurrentItem();
						if (currentAudioItem != null) {
							position = newPlaylist.indexOf(currentAudioItem);
							if (position == -1) {
								position = newPlaylist
										.indexOfUri(currentAudioItem.url);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist; it simply receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service plays this playlist is decided before the local playlist is
				// replaced; a service without a playlist counts as playing it, so it receives the
				// new list.
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.matches(playlist)) {
						isPlayingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio162617_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replacing the playlist may interrupt playback -
					// this resets the playlist currently being played if the
					// same
					playlist = newPlaylist;
					// The saved modes override whatever the loaded playlist carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update saved list
					savePlaylistFile();
					
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// If this playlist is paused, the time resumes blinking with the new list.
					if (audioService != null
							&& isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand playlist
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Expanding playlist may interrupt playback -
				// this resets the playlist currently being played if the
				// same
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.matches(playlist)) {
						isPlayingThisPlaylist = true;
					}
				}

				// Same steps as for a loaded playlist except the save, since expandPlaylist
				// already asks the manager to save after expanding; the spinner is hidden either
				// way.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio162617_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf needs STATUS to name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean isFileCached(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getFilePath(uri)).exists();
	}

	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * The owning activity; it must be set before execute, as doInBackground reads it without a
		 * null check.
		 */
		Audio162617 activity;

		/**
		 * Returns true when any cache entry changed, so the rows need rebinding. For each track
		 * known to the cache, an entry marked downloaded loses the mark when caching is off or its
		 * file is gone. With a service reference, a queued entry is requested again when
		 * auto-download is on, a playing or streaming entry that isn't the current track becomes
		 * STOPPED, and the current track of this playlist is marked STREAMING, PLAYING or PAUSED
		 * after the service. The loops end early once cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed;
			if (this.activity.playlist != null
					&& this.activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean isSameListAsService = this.activity.playlist
							.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isSameListAsService) {
						currentItem = this.activity.audioService
								.getCurrentItem();
					} else {
						// A placeholder item stands in as current when the service plays another
						// playlist; isSameListAsService is false then, so no entry is marked as
						// playing.
						currentItem = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.matches(currentItem);
							if (this.activity.cacheService
									.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService
										.getItem(uri);
								if (cacheItem.downloaded
										&& !(cacheEnabled && this.activity
												.isFileCached(uri))) {
									this.activity.cacheService
											.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									// Incomplete download already queued
									if (item.isCacheable()
											&& (!item.type.isLiveStream())) {
										this.activity.cacheService
												.download(
														item.url,
														false,
														false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSameListAsService || !isCurrent)) {
									// Track is no longer being played
									this.activity.cacheService
											.setStatus(
													uri,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Make sure currently-played item is marked as
							// 'playing' or 'streaming' if the audio service is
							// playing it
							if (isSameListAsService && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService
												.setStatus(
														uri,
														CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService
											.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service reference only the downloaded marks are checked.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (this.activity.cacheService.contains(uri)
									&& this.activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && this.activity
											.isFileCached(uri))) {
								this.activity.cacheService
										.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Runs on the UI thread; a cancelled task leaves the list alone.
			if (!this.isCancelled()) {
				if (status) {
					// One or more items changed
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Saved preferences tags
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name is parsed with valueOf, so it must be a RepeatMode constant name; a
		// missing key gives OFF. The fallbacks to the playlist, the service and OFF apply only
		// when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String name = settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme for shuffle: stored under PLAYLIST_MODE, with SEQUENTIAL when the key is
		// missing.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences settings = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String name = settings
					.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode
					.valueOf(name);
		}
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playlistMode = this.audioService
						.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void savePreferences() {
		// Writes to this activity's own preferences, separate from the mode file: the first fully
		// visible row, or 0 when none is, plus the playlist's playback state and current index.
		// refreshPlaylistView reads listIndex back.
		if (this.layoutManager != null) {
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Player variables
	private boolean needsPlaylistRefresh;

	private void loadPlaylistFile(long maxAgeMillis) {
		// Asks the playlist manager to load the saved JSON file with the given maximum age; the
		// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// expandPlaylist.
		Intent intent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.LOAD",
				null, this, Audio162617_PlaylistManager.class);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162617_playlist.json");
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Hands the manager an empty playlist with this activity's id, source, modes and class
		// name, then asks it to fill that from the four resource arrays and save it to the JSON
		// file afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Intent intent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio162617_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162617/playlist_593566_417767_162617";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist newList = expander.build();
		Audio162617_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio162617_track_files);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio162617_track_titles);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio162617_track_descriptions);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio162617_track_types);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162617_playlist.json");
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162617.PlaylistManager.action.SAVE",
				null, this, Audio162617_PlaylistManager.class);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162617_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed to the manager
		// first.
		Audio162617_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView() {
		// Binds the current playlist to the list, creating the adapter on first use with this
		// activity as its item and context-menu listener.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist, R.layout.audio_list_row_audio162617));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Scroll to stored position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int savedScrollPosition = settings.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(savedScrollPosition);
				}
			}
			
			// Make sure player is playing the current list
			if (this.needsPlaylistRefresh && this.playlist != null
					&& this.audioService != null) {
				boolean playThisList = this.playlist
						.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !playThisList) {
					playTrack(0);
				}
				this.needsPlaylistRefresh = false;
			}
		}
	}

	// Refresh indicator

	private void showRefreshAction() {
		// Expands the refresh item's action view once the menu exists; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Clearing the flag also drops a deferred show request.
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	// Track info
	private View trackInfoView;

}
